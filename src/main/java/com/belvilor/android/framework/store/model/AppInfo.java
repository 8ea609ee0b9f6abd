package com.belvilor.android.framework.store.model;

import android.graphics.drawable.Drawable;

/**
 * An app offered as a share target.
 */
public class AppInfo {

	public Drawable icon;

	public String label;

	/**
	 * Keeps the icon and label as given for the share list.
	 */
	public AppInfo(Drawable icon, String label) {
		this.icon = icon;
		this.label = label;
	}
}
