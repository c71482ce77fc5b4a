/*
 * Wraps runtime permission handling: requestPermission asks the system only when a permission is
 * missing, and checkPermission later reads the answer delivered to onRequestPermissionsResult.
 */
package com.ralderel.oreo.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class PermissionHelper {

    /**
     * True when every permission is already granted. Otherwise all of them are requested, the
     * answer arrives in onRequestPermissionsResult with requestCode, and this returns false.
     */
    public static boolean requestPermission(String[] perms, Activity activity, int requestCode, String description) {
        boolean granted = true;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        if (granted)
            return true;

        // The optional explanation appears as a toast just before the system prompt.
        if (description != null)
            Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
        ActivityCompat.requestPermissions(activity, perms, requestCode);
        return false;
    }

    public static boolean checkPermission(String perm, String[] permissions, int[] grantResults) {
        // Bounded by both arrays, so mismatched lengths cannot overrun either one; a permission
        // absent from the answer, or an empty answer after the request was interrupted, counts as
        // denied.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissions[i].equals(perm))
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }
}
