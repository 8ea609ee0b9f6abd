/*
 * Wraps ProgressDialog.show so callers can open a spinner with either string values or resource
 * ids and close it through one null-tolerant dismiss. Every factory method shows the dialog before
 * returning it. The caller therefore holds the dialog and must pass it to dismiss when the work
 * ends.
 */
package com.belvilor.android.general_women.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class MProgressDialog {
	
	/**
	 * The cancelDialog variants pass true, which makes the progress spinner indeterminate, and can
	 * be cancelled with the back key; the dialog variants pass false and cannot.
	 */
	public static ProgressDialog cancelDialog(Context ctx, String message) {
		return ProgressDialog.show(ctx, null, message, true, true);
	}
	
	public static ProgressDialog cancelDialog(Context ctx, String title, String message) {
		return ProgressDialog.show(ctx, title, message, true, true);
	}
	
	public static ProgressDialog cancelDialog(Context ctx, int message) {
		// Resource-id overloads resolve their text with ctx.getString, so an unknown id throws
		// before any dialog appears.
		return ProgressDialog.show(ctx, null, ctx.getString(message), true, true);
	}
	
	public static ProgressDialog cancelDialog(Context ctx, int title, int message) {
		return ProgressDialog.show(ctx, ctx.getString(title), ctx.getString(message), true, true);
	}
	
	public static ProgressDialog dialog(Context ctx, String message) {
		return ProgressDialog.show(ctx, null, message, false);
	}
	
	public static ProgressDialog dialog(Context ctx, String title, String message) {
		return ProgressDialog.show(ctx, title, message, false);
	}
	
	public static ProgressDialog dialog(Context ctx, int message) {
		return ProgressDialog.show(ctx, null, ctx.getString(message), false);
	}
	
	public static ProgressDialog dialog(Context ctx, int title, int message) {
		return ProgressDialog.show(ctx, ctx.getString(title), ctx.getString(message), false);
	}
	
	/**
	 * Accepts null so callers can dismiss a dialog that was never created. It catches anything
	 * dismiss throws and only prints the stack trace, so a failed dismiss never reaches the
	 * caller.
	 */
	public static void dismiss(ProgressDialog progressDialog) {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
