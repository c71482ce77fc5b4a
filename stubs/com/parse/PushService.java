// Stand-in for Parse's PushService (not served): writes what it is given to the log.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class PushService {
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        Log.i("PushService", "default push callback " + cls.getName());
    }
}
