// Stand-in for cwac-camera's CameraFragment (not served; there is no camera here): a plain preview
// area, and takePicture hands the host a plain frame of the preview's size on a worker thread.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CameraFragment extends Fragment {
    private CameraHost host;
    private View preview;

    public void setHost(CameraHost host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preview = new View(getActivity());
        preview.setBackgroundColor(Color.DKGRAY);
        return preview;
    }

    /**
     * Both flags are ignored: the host always gets a drawn bitmap, never bytes, while cwac-camera
     * delivers a real shot in the forms the flags request.
     */
    public void takePicture(boolean needBitmap, boolean needByteArray) {
        if (host == null) throw new IllegalStateException("no CameraHost");
        final CameraHost target = host;
        final int w = preview != null && preview.getWidth() > 0 ? preview.getWidth() : 640;
        final int h = preview != null && preview.getHeight() > 0 ? preview.getHeight() : 480;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(frame);
                canvas.drawColor(Color.rgb(0xee, 0xee, 0xee));
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.rgb(0x22, 0x22, 0x22));
                canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 3f, paint);
                target.saveImage(new PictureTransaction(), frame);
            }
        }).start();
    }

    public void autoFocus() {
    }

    public void cancelAutoFocus() {
    }
}
