/*
 * Sets up process-wide services when the application starts, before any activity runs. These are
 * crash reporting, Parse with push notifications that open MainActivity, and the storage, file,
 * photo and HTTP helpers, each given the application context rather than an activity.
 */
package com.ralderel.oreo;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralderel.oreo.activities.MainActivity;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.http.HTTPEngine;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Parse
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        PushService.setDefaultPushCallback(getApplicationContext(), MainActivity.class);
        // The save runs asynchronously, so the log line below does not wait for it to finish.
        ParseInstallation.getCurrentInstallation().saveInBackground();
        Log.w("fah", "install " + ParseInstallation.getCurrentInstallation().getInstallationId());

        StorageHelper.init(getApplicationContext());
        FileManager.init(getApplicationContext());
        PhotoHelper.init(getApplicationContext());
        HTTPEngine.init(getApplicationContext());
    }
}
