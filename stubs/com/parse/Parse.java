// Stand-in for the Parse SDK (not served): writes what it is given to the log.
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {
    public static void initialize(Context context, String applicationId, String clientKey) {
        Log.i("Parse", "initialize " + applicationId + " " + clientKey);
    }
}
