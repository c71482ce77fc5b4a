package com.ralderel.oreo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ralderel.oreo.R;

/**
 * Counts starts of the home screen and asks for a rating every DISPLAY_THRESHOLD starts until the
 * user chooses to rate.
 */
public class RatingManager {

	private static final String PREF_NAME = "rating";
	private static final String KEY_COUNTER = "counter";
	private static final String KEY_RATED = "rated";
	private static final int DISPLAY_THRESHOLD = 10;

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void increaseCurrentCounter(Context context) {
		getPref(context).edit().putInt(KEY_COUNTER, getCurrentCounter(context) + 1).apply();
	}

	public static int getCurrentCounter(Context context) {
		return getPref(context).getInt(KEY_COUNTER, 0);
	}

	public static boolean shouldDisplayDialog(Context context) {
		return !getPref(context).getBoolean(KEY_RATED, false) && getCurrentCounter(context) >= DISPLAY_THRESHOLD;
	}

	/**
	 * Each prompt starts the count again (so "later" or back waits for the next threshold); "Rate"
	 * opens the store page and stops the prompts.
	 */
	public static void showRatingDialog(final Activity activity) {
		getPref(activity).edit().putInt(KEY_COUNTER, 0).apply();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.rating_title)
				.setMessage(R.string.rating_message)
				.setPositiveButton(R.string.rating_rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getPref(activity).edit().putBoolean(KEY_RATED, true).apply();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(R.string.rating_later, null)
				.show();
	}
}
