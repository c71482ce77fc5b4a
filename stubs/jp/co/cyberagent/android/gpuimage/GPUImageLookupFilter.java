// Stand-in for GPUImage's GPUImageLookupFilter (GL cannot run here): maps each pixel through a
// 512 x 512 lookup table of 8 x 8 tiles of 64 x 64; blue picks the tile, red the column, green the row.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageLookupFilter extends GPUImageFilter {
    private int[] table;

    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            table = null;
            return;
        }
        Bitmap lut = bitmap.getWidth() == 512 && bitmap.getHeight() == 512 ? bitmap
                : Bitmap.createScaledBitmap(bitmap, 512, 512, false);
        table = new int[512 * 512];
        lut.getPixels(table, 0, 512, 0, 0, 512, 512);
    }

    @Override
    void apply(int[] pixels) {
        if (table == null) return;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int tile = (c & 0xff) * 63 / 255;
            int x = tile % 8 * 64 + ((c >> 16) & 0xff) * 63 / 255;
            int y = tile / 8 * 64 + ((c >> 8) & 0xff) * 63 / 255;
            pixels[i] = (c & 0xff000000) | (table[y * 512 + x] & 0xffffff);
        }
    }
}
