// Stand-in for the Flurry analytics agent (not served): writes what it is given to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "start session " + context.getClass().getSimpleName() + " " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event " + event);
    }
}
