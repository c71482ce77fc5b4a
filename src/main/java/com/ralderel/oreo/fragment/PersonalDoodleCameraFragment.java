/*
 * Shows a square camera preview for a personal doodle and saves a 256x256 square cut from the
 * captured photo to the temporary doodle file. The capture button shows a blocking progress dialog
 * and asks the camera fragment for a picture. The camera library then calls
 * MyCameraHost.saveImage, which crops, scales, writes the PNG, dismisses the dialog and posts a
 * success or error Integer on the default EventBus. Tapping the preview restarts autofocus. The
 * camera fragment belongs to the activity's platform fragment manager, so this fragment removes it
 * itself.
 */
package com.ralderel.oreo.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.ralderel.oreo.R;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.VariableHelper;

import de.greenrobot.event.EventBus;

public class PersonalDoodleCameraFragment extends Fragment {
    /**
     * A platform (android.app) fragment placed into a container inside this fragment's view but
     * managed by the activity's fragment manager.
     */
    private CameraFragment myCameraFragment;
    /**
     * Created on each capture and dismissed either when the picture is saved or when takePicture
     * throws.
     */
    private ProgressDialog loading = null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_persona_doodle_camera, container, false);
        initInstances(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The camera fragment sits in this view, so it leaves with it when this step is replaced;
        // when the activity goes, its own fragment manager ends the camera.
        if (isRemoving()) {
            // The camera fragment was added through the activity's platform fragment manager, so
            // it has to be removed through that same manager. commitAllowingStateLoss lets this
            // run even after the activity state has been saved.
            getActivity().getFragmentManager().beginTransaction().remove(myCameraFragment).commitAllowingStateLoss();
        }
        super.onDestroyView();
    }

    private void initInstances(View rootView) {
        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.personal_doodle_layout);
        DrawHelper drawHelper = DrawHelper.getInstance(getActivity());
        // The preview frame is square, with a side of the screen width minus 20dp, to match the
        // square image saved later.
        int outputSizeWidth = drawHelper.getScreenWidth() - drawHelper.convertPixelFromDp(20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(outputSizeWidth, outputSizeWidth);
        layout.setLayoutParams(params);

        rootView.findViewById(R.id.btn_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading = new ProgressDialog(getActivity());
                loading.setMessage(getResources().getString(R.string.progress_save_photo));
                // The dialog cannot be cancelled, so it blocks input until saveImage or the
                // exception path dismisses it.
                loading.setCancelable(false);
                loading.show();

                try {
                    // An IllegalStateException here is shown to the user as an autofocus error,
                    // and no result event is posted for it.
                    myCameraFragment.takePicture(true,false);
                } catch (IllegalStateException e) {
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                    Toast.makeText(getActivity(), R.string.error_auto_focusing, Toast.LENGTH_SHORT).show();
                }
            }
        });

        rootView.findViewById(R.id.personal_doodle_surface).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myCameraFragment != null) {
                    // Cancelling first lets a new focus pass start even while a previous one is
                    // still running.
                    myCameraFragment.cancelAutoFocus();
                    myCameraFragment.autoFocus();
                }
            }
        });

        myCameraFragment = new CameraFragment();
        MyCameraHost myCameraHostBack = new MyCameraHost(getActivity());
        myCameraFragment.setHost(myCameraHostBack);
        // The container id refers to a view inside this fragment's layout, so the view must
        // already be inflated, which it is when onCreateView calls this method.
        getActivity().getFragmentManager().beginTransaction().
                add(R.id.personal_doodle_surface, myCameraFragment).commit();
    }

    public class MyCameraHost extends SimpleCameraHost {
        public MyCameraHost(Context _ctxt) {
            super(_ctxt);
        }

        @Override
        public Camera.Size getPreviewSize(int displayOrientation,
                                          int width, int height, Camera.Parameters parameters) {
            // Picks the supported preview size whose aspect ratio is closest to the surface.
            return CameraUtils.getBestAspectPreviewSize(
                    displayOrientation, width, height, parameters);
        }

        @Override
        public boolean mirrorFFC() {
            return (true);
        }

        @Override
        public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
            try {
                // Prefers automatic flash and falls back to flash off. If this fails, the error is
                // logged and the picture uses the unchanged flash setting.
                parameters.setFlashMode(CameraUtils.findBestFlashModeMatch(parameters,
                        Camera.Parameters.FLASH_MODE_AUTO,
                        Camera.Parameters.FLASH_MODE_OFF));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return super.adjustPictureParameters(xact, parameters);
        }

        @Override
        public void onCameraFail(CameraHost.FailureReason reason) {
            // Only reports the failure through the bus; the reason is not passed on.
            EventBus.getDefault().post(new Integer(VariableHelper.EVENTBUS_P_DOODLE_CAMERA_ERROR));
        }

        @Override
        public void saveImage(PictureTransaction xact, Bitmap bitmap) {
            // The base saveImage runs first, and the cropped copy below is written afterwards.
            super.saveImage(xact, bitmap);
            boolean success = false;

            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                // Example: for a 1920x1080 photo, shortSide is 1080, the scale is 256/1080, and
                // the crop starts at x = 420, y = 0, which gives a 256x256 result.
                int shortSide = Math.min(width, height);

                // create a matrix for the manipulation
                Matrix mtx = new Matrix();
                // resize the bit map
                mtx.postScale(256.0F / shortSide, 256.0F / shortSide);

                if (width < height) {
                    // A portrait capture is rotated a quarter turn; landscape captures are only
                    // scaled.
                    mtx.postRotate(90);
                }

                Log.w("fah", width + " " + height);
                Bitmap resizedBitmap =
                        Bitmap.createBitmap(bitmap, (width - shortSide)/2, (height - shortSide)/2, shortSide, shortSide, mtx ,true);

                // The adjust step later reads this same temporary file name.
                success = FileManager.writeBitmapPNG(FileManager.getTmpPersonalDoodleImageName(), resizedBitmap);
            }

            // hide waiting progress
            if (loading != null && loading.isShowing()) {
                // The dialog may already be gone, so the null and isShowing checks keep this from
                // failing.
                loading.dismiss();
            }

            if (success) {
                EventBus.getDefault().post(new Integer(VariableHelper.EVENTBUS_P_DOODLE_TAKE_PHOTO_OK));
            } else {
                EventBus.getDefault().post(new Integer(VariableHelper.EVENTBUS_P_DOODLE_TAKE_PHOTO_ERROR));
            }
        }
    }

}
