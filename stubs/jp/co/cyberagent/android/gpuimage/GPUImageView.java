// Stand-in for GPUImage's GPUImageView (GL cannot run here): shows its image, filtered in software,
// in an inner ImageView; the GL lifecycle calls do nothing.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class GPUImageView extends FrameLayout {
    private final ImageView view;
    private Bitmap image, filtered;
    private GPUImageFilter filter;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        refresh();
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        refresh();
    }

    public void setPreserveEGLContextOnPause(boolean preserve) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void destroy() {
        image = null;
        filter = null;
        refresh();
    }

    /** The filtered copy, upside down as a GL read-back is. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return render(bitmap, true);
    }

    private void refresh() {
        Bitmap old = filtered;
        // Filtering runs here in software, on the calling thread, before the setter returns,
        // unlike the library, whose view renders the filter later on its GL thread.
        filtered = image != null && filter != null && !image.isRecycled() ? render(image, false) : null;
        view.setImageBitmap(filtered != null ? filtered : image);
        if (old != null) old.recycle();
    }

    private Bitmap render(Bitmap src, boolean flip) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        if (filter != null) filter.apply(px);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (flip) {
            int[] rows = new int[w * h];
            for (int y = 0; y < h; y++) System.arraycopy(px, y * w, rows, (h - 1 - y) * w, w);
            px = rows;
        }
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }
}
