// Stand-in for cwac-camera's CameraHost (not served): what a CameraFragment asks of its host.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface CameraHost {
    enum FailureReason {
        NO_CAMERAS_REPORTED, UNKNOWN
    }

    Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

    boolean mirrorFFC();

    Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters);

    void onCameraFail(FailureReason reason);

    void saveImage(PictureTransaction xact, Bitmap bitmap);
}
