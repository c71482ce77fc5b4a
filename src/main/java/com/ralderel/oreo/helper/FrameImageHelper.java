/*
 * Builds a decorative border for a canvas out of named drawable pieces: four corners, two side
 * strips and two top/bottom strips. drawFrame picks piece sizes from the canvas shape and size,
 * then calls addOverlayFrameImage once per piece. That call decodes the drawable at the piece's
 * size, builds the matrix that places it on the canvas and hands both to the listener. Opposite
 * strips reuse one drawable mirrored about the canvas center, and on wider-than-tall canvases
 * every piece is turned a quarter turn.
 */
package com.ralderel.oreo.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import rapid.decoder.BitmapDecoder;

/**
 * Helper untuk membuat frame image
 */
public class FrameImageHelper {
    private Context context;
    private String frameImageName;
    /**
     * Canvas size in pixels sets the piece scale, the corner positions and the center used for
     * mirroring.
     */
    private int canvasWidth, canvasHeight;

    private FrameImageListener listener;
    /**
     * Frame names by picker position; position 0 is the no-frame entry that isNoneFrame checks,
     * and each name is the prefix of that frame's drawable names.
     */
    public static final String frameList[] = {"none", "simple", "double", "round",
            "photo", "square", "zigzag", "curve",
            "dashedline", "block", "film", "dot",
            "stardot", "starpatt", "star", "heart",
            "flower", "twinkle"};

    public static boolean isNoneFrame(int pos) {
        return pos == 0;
    }
    public static boolean isBorderFrame(int pos) {
        return false;
    }
    public static String getFrameImageName(int pos) {
        // A position outside 0..17 throws ArrayIndexOutOfBoundsException.
        return frameList[pos];
    }

    public FrameImageHelper(Context context, String frameImageName,
                            int canvasWidth, int canvasHeight, FrameImageListener listener) {
        this.context = context;
        this.frameImageName = frameImageName;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.listener = listener;
    }

    /**
     * Sizes start at a reference long side of 1280, chosen so two corners plus one strip span an
     * edge exactly: a square uses corner 400 with 480 strips, and 400+480+400 = 1280.
     */
    public void drawFrame() {
        boolean isLandscape;
        float frameCornerSize = 400, frameTopSize = 480, frameLeftSize = 480;
        String frameTopImage = frameImageName + "_middle_400";
        String frameLeftImage = frameImageName + "_480";

        // Resize jika canvas asli bukan square
        if (canvasWidth != canvasHeight) {
            isLandscape = canvasWidth > canvasHeight; // True jika landscape

            float canvasRatio = (float) Math.max(canvasWidth, canvasHeight) / (float) Math.min(canvasWidth, canvasHeight);

            // Picks whichever of 4:3 or 16:9 is closer to the long/short ratio; 1280x960 gives
            // 1.333, so corner 300, top strip 360 and side strip 680, and 300+680+300 = 1280 along
            // the long edge while 300+360+300 = 960 along the short one.
            if (Math.abs(4f / 3f - canvasRatio) < Math.abs(16f / 9f - canvasRatio)) { // jika 4:3
                frameCornerSize *= 300f / 400f; // Resize bagian corner agar lebih pas
                frameTopSize *= 0.75f; // 3/4
                frameLeftSize = 680f;
                frameLeftImage = frameImageName + "_680";
            } else { // 16:9
                // For 1280x720 this gives corner 225, top strip 270 and side strip 830, so
                // 225+830+225 = 1280 and 225+270+225 = 720.
                frameCornerSize *= 225f / 400f;
                frameTopSize *= 0.5625f;
                frameLeftSize = 830f;
                frameLeftImage = frameImageName + "_830";
            }
        } else {
            // Square canvases use the same unturned layout as portrait ones.
            isLandscape = false;
        }

        // Scales the reference sizes to the real long side; 1920x1080 gives 1.5, so corner 337.5,
        // top strip 405 and side strip 1245.
        float canvasRatio = (float) Math.max(canvasWidth, canvasHeight) / 1280f;
        frameCornerSize = canvasRatio * frameCornerSize;
        frameTopSize = canvasRatio * frameTopSize;
        frameLeftSize = canvasRatio * frameLeftSize;

        // In landscape each piece keeps its portrait shape and is turned -90 degrees about its own
        // center, so positions are chosen for where the turned piece lands; otherwise pieces stay
        // unturned, with side strips at (0, corner) mirrored to the right edge and top strips at
        // (corner, 0) mirrored to the bottom.
        if (isLandscape) {
            // Kiri bawah
            addOverlayFrameImage(frameImageName + "_corner_1",
                    frameCornerSize, frameCornerSize,
                    0, canvasHeight - frameCornerSize,
                    true, 1f, 1f);

            // Kiri atas
            addOverlayFrameImage(frameImageName + "_corner_2",
                    frameCornerSize, frameCornerSize,
                    0, 0,
                    true, 1f, 1f);
            // Kanan bawah
            addOverlayFrameImage(frameImageName + "_corner_3",
                    frameCornerSize, frameCornerSize,
                    canvasWidth - frameCornerSize, canvasHeight - frameCornerSize,
                    true, 1f, 1f);
            // Kanan atas
            addOverlayFrameImage(frameImageName + "_corner_4",
                    frameCornerSize, frameCornerSize,
                    canvasWidth - frameCornerSize, 0,
                    true, 1f, 1f);

            // Kiri
            float difSize = (frameLeftSize - frameCornerSize) / 2;
            // With difSize = (side - corner)/2, the turned corner-by-side piece spans x from
            // corner to corner + side and sits flush against the bottom edge; the next call
            // mirrors it vertically about the canvas center onto the top edge.
            addOverlayFrameImage(frameLeftImage,
                    frameCornerSize, frameLeftSize, // Ukuran default
                    frameCornerSize + difSize,
                    canvasHeight - (frameCornerSize + difSize),
                    true, 1f, 1f);
            // Kanan
            addOverlayFrameImage(frameLeftImage,
                    frameCornerSize, frameLeftSize, // Ukuran default
                    frameCornerSize + difSize,
                    canvasHeight - (frameCornerSize + difSize),
                    true, 1f, -1f);
            // Atas
            difSize = (frameTopSize - frameCornerSize) / 2;
            // Here the turned piece spans y from corner to corner + top strip along the left edge,
            // and the next call mirrors it horizontally onto the right edge.
            addOverlayFrameImage(frameTopImage,
                    frameTopSize, frameCornerSize, // Ukuran default
                    -difSize,
                    (frameCornerSize + difSize),
                    true, 1f, 1f);
            // Bawah
            addOverlayFrameImage(frameTopImage,
                    frameTopSize, frameCornerSize, // Ukuran default
                    -difSize,
                    (frameCornerSize + difSize),
                    true, -1f, 1f);

        } else {
            // Kiri atas
            addOverlayFrameImage(frameImageName + "_corner_1",
                    frameCornerSize, frameCornerSize,
                    0, 0,
                    false, 1f, 1f);
            // Kanan atas
            addOverlayFrameImage(frameImageName + "_corner_2",
                    frameCornerSize, frameCornerSize,
                    canvasWidth - frameCornerSize, 0,
                    false, 1f, 1f);
            // Kiri bawah
            addOverlayFrameImage(frameImageName + "_corner_3",
                    frameCornerSize, frameCornerSize,
                    0, canvasHeight - frameCornerSize,
                    false, 1f, 1f);
            // Kanan bawah
            addOverlayFrameImage(frameImageName + "_corner_4",
                    frameCornerSize, frameCornerSize,
                    canvasWidth - frameCornerSize, canvasHeight - frameCornerSize,
                    false, 1f, 1f);

            // Kiri
            addOverlayFrameImage(frameLeftImage,
                    frameCornerSize, frameLeftSize, // Ukuran default
                    0,
                    frameCornerSize,
                    false, 1f, 1f);
            // Kanan
            addOverlayFrameImage(frameLeftImage,
                    frameCornerSize, frameLeftSize, // Ukuran default
                    0,
                    frameCornerSize,
                    false, -1f, 1f);
            // Atas
            addOverlayFrameImage(frameTopImage,
                    frameTopSize, frameCornerSize, // Ukuran default
                    frameCornerSize,
                    0,
                    false, 1f, 1f);
            // Bawah
            addOverlayFrameImage(frameTopImage,
                    frameTopSize, frameCornerSize, // Ukuran default
                    frameCornerSize,
                    0,
                    false, 1f, -1f);
        }
    }

    private void addOverlayFrameImage(String imageName, float imageWidth, float imageHeight,
                                      float x, float y) {
        addOverlayFrameImage(imageName, imageWidth, imageHeight, x, y, false, 1f, 1f);
    }

    /**
     * Decodes and places one piece, then hands both results to the listener; with no listener
     * nothing is decoded.
     */
    private void addOverlayFrameImage(String imageName, float imageWidth, float imageHeight,
                                      float x, float y, boolean isLandscape, float scaleX, float scaleY) {
        try {
            if (listener != null)
                listener.onFrameCreated(getFrameBitmap(imageName, imageWidth, imageHeight),
                        getFrameImageMatrix(imageWidth, imageHeight, x, y, isLandscape, scaleX, scaleY));
        } catch (NullPointerException e) {
            // A drawable missing for this frame only skips this piece; the rest of drawFrame still
            // runs.
            Log.w("fah", imageName + " not found");
        }
    }

    /**
     * Looks the drawable up by name at run time and decodes it scaled to the piece size; a
     * 400-pixel-wide source drawn as a 337.5 corner uses a width scale of 0.84375.
     */
    private Bitmap getFrameBitmap(String imageName, float width, float height) {
        Resources res = context.getResources();
        int resId = res.getIdentifier(imageName, "drawable", context.getPackageName());
        // This exception is what addOverlayFrameImage catches to skip a missing piece.
        if (resId == 0) throw new NullPointerException("Could not find bitmap " + imageName);

        BitmapDecoder decoder = BitmapDecoder.from(res, resId);
        float scaleW = width / decoder.sourceWidth();
        float scaleH = height / decoder.sourceHeight();

        return decoder.scaleBy(scaleW, scaleH).decode();
    }

    /**
     * Each post step applies after the previous one: move to (x, y), then optionally turn -90
     * degrees about the piece's center at its new spot, then optionally mirror about the canvas
     * center, which lets one drawable serve both opposite edges.
     */
    private Matrix getFrameImageMatrix(float imageWidth, float imageHeight, float x, float y,
                                       boolean isLandscape,
                                       float scaleX, float scaleY) {
        Matrix marginMtx = new Matrix();

        marginMtx.postTranslate(x, y);
        if (isLandscape)
            marginMtx.postRotate(-90, x + imageWidth / 2, y + imageHeight / 2);

        if (scaleX != 1f || scaleY != 1f)
            marginMtx.postScale(scaleX, scaleY, canvasWidth / 2f, canvasHeight / 2f);

        Matrix curMtx = new Matrix();
        curMtx.postConcat(marginMtx);
        return curMtx;
    }

    /**
     * Called once per drawn piece with a bitmap already at the piece's size and the matrix that
     * places it on the canvas.
     */
    public interface FrameImageListener {
        void onFrameCreated(Bitmap frameBitmap, Matrix frameImageMatrix);
    }
}
