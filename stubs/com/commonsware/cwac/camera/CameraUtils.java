// Stand-in for cwac-camera's CameraUtils (not served): preview size and flash mode choice.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {
    /** The supported preview size whose aspect is closest to the view's (turned with the display). */
    public static Camera.Size getBestAspectPreviewSize(int displayOrientation, int width, int height,
                                                       Camera.Parameters parameters) {
        double target = displayOrientation == 90 || displayOrientation == 270
                ? (double) height / width : (double) width / height;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            double diff = Math.abs((double) size.width / size.height - target);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    /** The first of the modes the camera supports, or null. */
    public static String findBestFlashModeMatch(Camera.Parameters parameters, String... modes) {
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null) {
            for (String mode : modes) {
                if (supported.contains(mode)) return mode;
            }
        }
        return null;
    }
}
