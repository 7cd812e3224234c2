/*
 * Replacement for the rate-this-app dialog library, which no registry serves: counts the app's
 * starts and, after 7 days and 10 starts, asks the user to rate the app.
 */
package com.kskkbys.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * onStart records the first start time once and counts starts in private preferences;
 * showRateDialogIfNeeded checks both. Rate now and No, thanks set a flag that silences it for
 * good, while Later clears both counts.
 */
public class RateThisApp {
	private static final String PREFS = "rate_this_app";
	private static final String FIRST_START = "first_start";
	private static final String STARTS = "starts";
	private static final String ANSWERED = "answered";

	private static final long DAYS = 7;
	private static final int MIN_STARTS = 10;

	public static void onStart(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if (!prefs.contains(FIRST_START)) {
			edit.putLong(FIRST_START, System.currentTimeMillis());
		}
		edit.putInt(STARTS, prefs.getInt(STARTS, 0) + 1).commit();
	}

	public static void showRateDialogIfNeeded(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long since = System.currentTimeMillis() - prefs.getLong(FIRST_START, System.currentTimeMillis());
		if (prefs.getBoolean(ANSWERED, false) || prefs.getInt(STARTS, 0) < MIN_STARTS
				|| since < DAYS * 24 * 60 * 60 * 1000) {
			return;
		}
		new AlertDialog.Builder(context).setTitle("Rate this app")
				.setMessage("If you like this app, please take a moment to rate it.")
				.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
						context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						prefs.edit().putBoolean(ANSWERED, true).commit();
					}
				}).setNeutralButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().remove(FIRST_START).remove(STARTS).commit();
					}
				}).setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(ANSWERED, true).commit();
					}
				}).show();
	}
}
