package com.belvilor.android.framework.update;

/**
 * A newer release, read from the update manifest
 * {"versionCode":int,"versionName":"x.y","url":"<apk url>","description":"...","mustUpdate":bool}.
 */
public class PartnerVertion {

	/**
	 * Compared with the installed versionCode; only a higher value counts as an update.
	 */
	public int versionCode;

	public String versionName;

	public String url;

	public String description;

	public boolean mustUpdate;
}
