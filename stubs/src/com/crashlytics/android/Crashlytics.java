/*
 * Stand-in for Crashlytics (crash reporting), which is not served here: it only logs.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "started for " + context.getPackageName());
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, "exception reported", throwable);
	}
}
