// Stand-in for rapid.decoder's BitmapDecoder (not served): scale, region and config steps applied in
// call order, then one decode through BitmapFactory or BitmapRegionDecoder.
package rapid.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import rapid.decoder.cache.CacheSource;

public abstract class BitmapDecoder {
    private int srcW = -1, srcH = -1;
    // The part of the source kept so far (source pixels) and the size it is to come out at.
    private float left, top, right, bottom, outW, outH;
    private boolean started, hasRegion, filter = true;
    private Bitmap.Config config;

    protected abstract InputStream open() throws IOException;

    public static BitmapLoader from(String path) {
        return new BitmapLoader(path, null, 0);
    }

    public static BitmapLoader from(Resources res, int id) {
        return new BitmapLoader(null, res, id);
    }

    private void bounds() {
        if (srcW >= 0) return;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inScaled = false;
        try (InputStream in = open()) {
            BitmapFactory.decodeStream(in, null, o);
        } catch (Exception e) {
            o.outWidth = o.outHeight = 0;
        }
        srcW = Math.max(0, o.outWidth);
        srcH = Math.max(0, o.outHeight);
    }

    private void start() {
        if (started) return;
        bounds();
        right = outW = srcW;
        bottom = outH = srcH;
        started = true;
    }

    public int sourceWidth() {
        bounds();
        return srcW;
    }

    public int sourceHeight() {
        bounds();
        return srcH;
    }

    public BitmapDecoder scale(int width, int height) {
        start();
        outW = width;
        outH = height;
        return this;
    }

    public BitmapDecoder scaleBy(float factor) {
        return scaleBy(factor, factor);
    }

    public BitmapDecoder scaleBy(float fx, float fy) {
        start();
        outW *= fx;
        outH *= fy;
        return this;
    }

    /** In the space after the earlier steps; what runs past the edge is clipped. */
    public BitmapDecoder region(int l, int t, int r, int b) {
        start();
        float kx = (right - left) / outW, ky = (bottom - top) / outH;
        float cl = Math.max(0, l), ct = Math.max(0, t), cr = Math.min(outW, r), cb = Math.min(outH, b);
        right = left + cr * kx;
        bottom = top + cb * ky;
        left += cl * kx;
        top += ct * ky;
        outW = cr - cl;
        outH = cb - ct;
        hasRegion = true;
        return this;
    }

    public BitmapDecoder region(int width, int height) {
        return region(0, 0, width, height);
    }

    public BitmapDecoder config(Bitmap.Config config) {
        this.config = config;
        return this;
    }

    public BitmapDecoder filterBitmap(boolean filter) {
        this.filter = filter;
        return this;
    }

    /** Null when the source cannot be read or the result would be empty. */
    public Bitmap decode() {
        try {
            start();
            int w = Math.round(outW), h = Math.round(outH);
            if (w <= 0 || h <= 0 || !(right > left) || !(bottom > top)) return null;
            Rect rect = new Rect((int) left, (int) top,
                    Math.min(srcW, (int) Math.ceil(right)), Math.min(srcH, (int) Math.ceil(bottom)));
            Bitmap.Config cfg = config != null ? config : Bitmap.Config.ARGB_8888;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = cfg;
            o.inScaled = false;
            o.inSampleSize = 1;
            while (rect.width() / (o.inSampleSize * 2) >= w && rect.height() / (o.inSampleSize * 2) >= h) {
                o.inSampleSize *= 2;
            }
            Bitmap bmp;
            try (InputStream in = open()) {
                if (hasRegion) {
                    BitmapRegionDecoder rd = BitmapRegionDecoder.newInstance(in, false);
                    bmp = rd.decodeRegion(rect, o);
                    rd.recycle();
                } else {
                    bmp = BitmapFactory.decodeStream(in, null, o);
                }
            }
            if (bmp == null) return null;
            if (bmp.getWidth() == w && bmp.getHeight() == h) {
                if (bmp.getConfig() == cfg) return bmp;
                Bitmap copy = bmp.copy(cfg, true);
                bmp.recycle();
                return copy;
            }
            // decoded pixels -> source space -> output space
            Matrix m = new Matrix();
            m.postScale((float) rect.width() / bmp.getWidth(), (float) rect.height() / bmp.getHeight());
            m.postTranslate(rect.left - left, rect.top - top);
            m.postScale(w / (right - left), h / (bottom - top));
            Bitmap out = Bitmap.createBitmap(w, h, cfg);
            new Canvas(out).drawBitmap(bmp, m, new Paint(filter ? Paint.FILTER_BITMAP_FLAG : 0));
            bmp.recycle();
            return out;
        } catch (Exception | OutOfMemoryError e) {
            Log.w("BitmapDecoder", "decode failed: " + e);
            return null;
        }
    }

    public void into(ImageView view) {
        into(view, null);
    }

    /** Decodes on a worker thread; sets the image, then calls the listener, on the main thread. */
    public void into(final ImageView view, final Decodable.OnBitmapDecodedListener listener) {
        // Each call starts its own thread and nothing is cached, unlike the library, which can
        // serve bitmaps from its caches; so the listener here always gets NOT_CACHED and its
        // onCancel is never called.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = decode();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) view.setImageBitmap(bmp);
                        if (listener != null) listener.onBitmapDecoded(bmp, CacheSource.NOT_CACHED);
                    }
                });
            }
        }).start();
    }

    public void draw(Canvas canvas, int left, int top) {
        Bitmap bmp = decode();
        if (bmp != null) {
            canvas.drawBitmap(bmp, left, top, null);
            bmp.recycle();
        }
    }
}
