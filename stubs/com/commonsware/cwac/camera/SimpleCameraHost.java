// Stand-in for cwac-camera's SimpleCameraHost (not served): a CameraHost whose defaults change nothing.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;

public class SimpleCameraHost implements CameraHost {
    /**
     * The context is ignored in this stub, whereas the library's SimpleCameraHost keeps it.
     */
    public SimpleCameraHost(Context context) {
    }

    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        return CameraUtils.getBestAspectPreviewSize(displayOrientation, width, height, parameters);
    }

    @Override
    public boolean mirrorFFC() {
        return false;
    }

    @Override
    public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.w("SimpleCameraHost", "camera failed: " + reason);
    }

    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
    }
}
