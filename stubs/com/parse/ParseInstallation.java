// Stand-in for Parse's ParseInstallation (not served): one installation id per run, saved nowhere.
package com.parse;

import android.util.Log;

import java.util.UUID;

public class ParseInstallation {
    private static final ParseInstallation CURRENT = new ParseInstallation();
    private final String installationId = UUID.randomUUID().toString();

    public static ParseInstallation getCurrentInstallation() {
        return CURRENT;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void saveInBackground() {
        Log.i("ParseInstallation", "save " + installationId);
    }
}
