// Stand-in for rapid.decoder's Decodable (not served): holds the listener that into() calls.
package rapid.decoder;

import android.graphics.Bitmap;

import rapid.decoder.cache.CacheSource;

public interface Decodable {
    interface OnBitmapDecodedListener {
        void onBitmapDecoded(Bitmap bitmap, CacheSource cacheSource);

        void onCancel();
    }
}
