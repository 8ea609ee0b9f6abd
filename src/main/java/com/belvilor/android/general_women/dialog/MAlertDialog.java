/*
 * Builds and immediately shows confirmation AlertDialogs through three overloads that differ in
 * title, icon and message source. Each returns the shown dialog so the caller can dismiss it
 * later. When the context is a finishing Activity it returns null instead, so callers must check
 * for null.
 */
package com.belvilor.android.general_women.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belvilor.android.general_women.R;

public class MAlertDialog {

	public static AlertDialog showAlert(Context ctx, String title, String message, 
			int icon, DialogInterface.OnClickListener onClickListener) {
		AlertDialog alertDialog = null;
		// Skipping a finishing Activity avoids attaching a dialog to a window that is being torn
		// down; non-Activity contexts always proceed.
		if(ctx instanceof Activity && ((Activity)ctx).isFinishing()) return alertDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setIcon(icon);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.app_sure, onClickListener);
		// A null listener still closes the dialog, so Cancel only dismisses it.
		builder.setNegativeButton(R.string.app_cancel, null);
		alertDialog = builder.create();
		alertDialog.show();
		return alertDialog;
	}
	
	public static AlertDialog showAlert(Context ctx, String title, int message, 
			DialogInterface.OnClickListener onClickListener) {
		AlertDialog alertDialog = null;
		if(ctx instanceof Activity && ((Activity)ctx).isFinishing()) return alertDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Here message is a string resource id, resolved by the builder.
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.app_sure, onClickListener);
		builder.setNegativeButton(R.string.app_cancel, null);
		alertDialog = builder.create();
		alertDialog.show();
		return alertDialog;
	}
	
	public static AlertDialog showAlert(Context ctx, String message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog alertDialog = null;
		if(ctx instanceof Activity && ((Activity)ctx).isFinishing()) return alertDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message);
		// Single-button form: it has no title and no Cancel button, only the confirm action.
		builder.setPositiveButton(R.string.app_sure, onClickListener);
		alertDialog = builder.create();
		alertDialog.show();
		return alertDialog;
	}
}
