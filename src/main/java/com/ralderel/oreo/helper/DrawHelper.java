/*
 * Holds one shared set of drawing utilities built around the screen. The screen size and a fixed
 * color palette are captured when the single instance is first built. On top of that sit layout
 * math that fits a bitmap inside the screen, dominant-color extraction from a bitmap's hue
 * histogram, and compositing of a colored texture clipped by a mask. getLayoutParams writes the
 * fields that the view, bitmap and margin getters read, so those getters report fitted values only
 * after it has run. drawTexture decodes through the kept application context's resources and uses
 * a scratch bitmap field that is set only during the call.
 */
package com.ralderel.oreo.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import com.ralderel.oreo.util.Texture;

import rapid.decoder.BitmapDecoder;

public class DrawHelper {
    /**
     * Single shared instance, built on the first getInstance call and never replaced afterwards.
     */
    private static DrawHelper instance = null;

    private Context mContext;

    /**
     * Pixel size of the default display, read once in the constructor.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Fitted area, bitmap size and offsets. They start as a screen-width square with zero margins
     * and are overwritten by each getLayoutParams call.
     */
    private int viewWidth;
    private int viewHeight;

    private int bmpWidth;
    private int bmpHeight;

    private int viewMarginLeft;
    private int viewMarginTop;

    /**
     * Decoded texture, held only inside drawTexture; when a texture is used it is recycled and
     * cleared before the method returns.
     */
    private Bitmap textureBmp;

    private int[] defaultColors;

    /**
     * Lazily created once, with the screen size of the first context passed. Only that context's
     * application context is kept, so no Activity is held past its end; contexts given on later
     * calls are ignored.
     */
    public static DrawHelper getInstance(Context context) {
        if(instance == null) {
            instance = new DrawHelper(context);
        }
        return instance;
    }

    private DrawHelper(Context context) {
        this.mContext = context.getApplicationContext();

        // The passed context must be an Activity, since it is cast to one to reach its window
        // manager; any other Context throws ClassCastException here.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        viewWidth = screenWidth;
        viewHeight = screenWidth;

        viewMarginLeft = 0;
        viewMarginTop = 0;


        // Palette order is fixed here: white, a gray, black, then blue through yellow, each
        // followed by its dark variant. Indexes into getDefaultColors follow this order.
        defaultColors = new int[] {
                flatWhiteColor(),
                myGrayColor(),
                flatBlackColor(),
                flatBlueColor(),
                flatBlueColorDark(),
                flatBrownColor(),
                flatBrownColorDark(),
                flatCoffeeColor(),
                flatCoffeeColorDark(),
                flatForestGreenColor(),
                flatForestGreenColorDark(),
                flatGrayColor(),
                flatGrayColorDark(),
                flatGreenColor(),
                flatGreenColorDark(),
                flatLimeColor(),
                flatLimeColorDark(),
                flatMagentaColor(),
                flatMagentaColorDark(),
                flatMaroonColor(),
                flatMaroonColorDark(),
                flatMintColor(),
                flatMintColorDark(),
                flatNavyBlueColor(),
                flatNavyBlueColorDark(),
                flatOrangeColor(),
                flatOrangeColorDark(),
                flatPinkColor(),
                flatPinkColorDark(),
                flatPlumColor(),
                flatPlumColorDark(),
                flatPowderBlueColor(),
                flatPowderBlueColorDark(),
                flatPurpleColor(),
                flatPurpleColorDark(),
                flatRedColor(),
                flatRedColorDark(),
                flatSandColor(),
                flatSandColorDark(),
                flatSkyBlueColor(),
                flatSkyBlueColorDark(),
                flatTealColor(),
                flatTealColorDark(),
                flatWatermelonColor(),
                flatWatermelonColorDark(),
                flatYellowColor(),
                flatYellowColorDark()
        };
    }

    // HSB Value -> RGB Value
    // Input H(0~360), S(0~100), V(0~100)
    private int colorFromHSB(float H, float S, float V){
        int R, G, B;
        float brightness;

        // Scales the inputs to 0..1. Worked example for flatBlueColor (224, 50, 63): H=0.622,
        // var_h=3.733, var_i=3, fraction 0.733, var_1=0.315, var_2=0.399, so R=80, G=102, B=161.
        H = H / 360;
        S = S / 100;
        brightness = V / 100;

        // Zero saturation gives a gray: all three channels equal the brightness, and the hue is
        // ignored.
        if ( S == 0 ) {
            R = Math.round(255 * brightness);
            G = Math.round(255 * brightness);
            B = Math.round(255 * brightness);
        } else {
            float var_h = H * 6;

            if ( var_h == 6 ) var_h = 0;					// H must be < 1

            // var_i is the sextant index 0..5 and var_h - var_i is the position within it; the
            // wrap above keeps hue 360 from reaching a seventh case.
            int var_i = (int) Math.floor( var_h );
            float var_1 = brightness * ( 1 - S );
            float var_2 = brightness * ( 1 - S * ( var_h - var_i ) );
            float var_3 = brightness * ( 1 - S * ( 1 - ( var_h - var_i ) ) );

            float var_r, var_g, var_b;

            // var_i picks one of six 60-degree sextants. The max channel is brightness, the min
            // is var_1, and var_2/var_3 fall and rise across the sextant.
            if      ( var_i == 0 ) { var_r = brightness;  var_g = var_3;   var_b = var_1; }
            else if ( var_i == 1 ) { var_r = var_2 ;  var_g = brightness;  var_b = var_1; }
            else if ( var_i == 2 ) { var_r = var_1 ;  var_g = brightness;  var_b = var_3; }
            else if ( var_i == 3 ) { var_r = var_1 ;  var_g = var_2 ;  var_b = brightness; }
            else if ( var_i == 4 ) { var_r = var_3 ;  var_g = var_1 ;  var_b = brightness; }
            else                   { var_r = brightness;  var_g = var_1 ;  var_b = var_2; }

            // Math.round of a float returns an int, rounding half up, so 255 * 0.63 = 160.65
            // becomes 161.
            R = Math.round(255 * var_r);
            G = Math.round(255 * var_g);
            B = Math.round(255 * var_b);
        }

        return Color.rgb(R, G, B);
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Looks up the platform's status bar dimension by name. When it is not defined, getIdentifier
     * returns 0 and the height stays 0. The value is in pixels, as getDimension returns it.
     */
    public float getStatusbarHeight() {
        float statusBarHeight = 0;
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = mContext.getResources().getDimension(resourceId);
        }

        return statusBarHeight;
    }

    public float getStatusbarAndActionbarHieght() {
        // Adds 56 dp converted to pixels for the current density, for example 168 px at density 3.
        return getStatusbarHeight() + convertPixelFromDp(56);
    }

    public int[] getDefaultColors() {
        // Returns the shared array itself, so any write by a caller changes the palette for every
        // later caller.
        return defaultColors;
    }

    /**
     * Scales the bitmap to fit inside the screen, keeping its aspect ratio, minus a 10 dp margin
     * on each side and the extra height given, then centers it. Example at density 3 on a
     * 1080x1920 screen with no extra height: margin 30, area 1020x1860. A 2000x1000 bitmap gets
     * ratio min(0.51, 1.86)=0.51, size 1020x510, left margin 30 and top margin
     * (1860-510)/2+30=705.
     */
    public FrameLayout.LayoutParams getLayoutParams(int bitmapWidth, int bitmapHeight, int minusHeightFromScreenHeight) {
        int baseMargin = convertPixelFromDp(10);
        viewWidth = getScreenWidth() - (baseMargin * 2);
        viewHeight = getScreenHeight() - (baseMargin * 2 + minusHeightFromScreenHeight);

        // Taking the smaller ratio makes the tighter dimension fill the area exactly; the spare
        // space in the other dimension is split by the margins.
        float resizeRatio = Math.min((float) viewWidth / (float) bitmapWidth, (float) viewHeight / (float) bitmapHeight);
        // The float-to-int cast truncates, so a size can come out up to one pixel below the exact
        // scaled value.
        bmpWidth = (int) ((float) bitmapWidth * resizeRatio);
        bmpHeight = (int) ((float) bitmapHeight * resizeRatio);

        viewMarginLeft = (viewWidth - bmpWidth) / 2 + baseMargin;
        viewMarginTop = (viewHeight - bmpHeight) / 2 + baseMargin;

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(bmpWidth, bmpHeight);
        // Only left and top margins are set, so the view is placed by offset from its FrameLayout
        // parent's top-left corner.
        param.setMargins(viewMarginLeft, viewMarginTop, 0, 0);

        return param;
    }

    /**
     * Returns two colors. The first is the average HSV of the most populated of 36 hue bins, drawn
     * at alpha 80; the second is an opaque color shifted from it. A null bitmap, or one with no
     * pixel at alpha 128 or more, yields black and dark gray.
     */
    public  int[] getDominantColor(Bitmap bitmap) {
        int[] colors;
        if (bitmap == null) {
            colors = new int[2];
            colors[0] = Color.BLACK;
            colors[1] = Color.DKGRAY;
            return colors;
        }

        final int HISTOGRAM_BINS = 36;

        int[] histogramBins = new int[HISTOGRAM_BINS];                // size : 36
        float[] histogramHues = new float[HISTOGRAM_BINS];            // size : 36
        float[] histogramSats = new float[HISTOGRAM_BINS];            // size : 36
        float[] histogramVals = new float[HISTOGRAM_BINS];            // size : 36
        float[] hsv = new float[3];

        int maxBin = -1;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // All width * height pixels are copied into one int array, so memory use grows with the
        // bitmap's pixel count.
        int[] pixels = new int[width * height];
        int pixel;
        int bin;

        // Color clustering by HSV color space.

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // row * width + column matches the row stride passed to getPixels.
        for(int row = 0; row < height; row++) {
            for(int column = 0; column < width; column++) {
                pixel = pixels[row * width + column];
                // Pixels more than half transparent are skipped so they do not count toward any
                // hue.
                if (Color.alpha(pixel) >= 128) {
                    Color.colorToHSV(pixel, hsv);
                    // Each bin spans 10 degrees, so hue 200 goes to bin floor(200 / 10) = 20.
                    // colorToHSV yields a hue below 360, which keeps bin within 0..35.
                    bin = (int) Math.floor(hsv[0] / ((float) 360 / HISTOGRAM_BINS));

                    // The per-bin sums let the dominant bin's average hue, saturation and value be
                    // computed after the loop.
                    histogramHues[bin] += hsv[0];
                    histogramSats[bin] += hsv[1];
                    histogramVals[bin] += hsv[2];
                    histogramBins[bin]++;

                    // The running maximum is updated as counts grow. On a tie the bin that reached
                    // the count first is kept, because the test is strictly greater.
                    if (maxBin < 0 || histogramBins[bin] > histogramBins[maxBin]) {
                        maxBin = bin;
                    }
                }
            }
        }

        // maxBin is still negative only when no pixel passed the alpha test, which includes an
        // empty bitmap.
        if(maxBin < 0) {
            colors = new int[2];
            colors[0] = Color.BLACK;
            colors[1] = Color.DKGRAY;
            return colors;
        }

        final double normalized_value = 0.2;
        final double differential_value = 0.7;

        // Averages over the dominant bin only; for example, three pixels with hues 201, 203 and
        // 205 give hue 203.
        hsv[0] = histogramHues[maxBin] / histogramBins[maxBin];
        hsv[1] = histogramSats[maxBin] / histogramBins[maxBin];
        hsv[2] = histogramVals[maxBin] / histogramBins[maxBin];


        // Averaged dominant hue bin; the second color is shifted in saturation and brightness
        if(hsv[2] <= 0.3) {
            colors = new int[2];
            // Alpha 80 of 255 makes the first color mostly transparent, while the second is drawn
            // opaque.
            colors[0] = Color.HSVToColor(80, hsv);
            hsv[1] = (float) Math.min(hsv[1] - differential_value, 0.8f);
            hsv[2] = (float) Math.max(hsv[2] + normalized_value, 0.1f);
            colors[1] = Color.HSVToColor(hsv);
        } else {
            colors = new int[2];
            colors[0] = Color.HSVToColor(80, hsv);
            hsv[1] = (float) Math.min(hsv[1] + normalized_value, 0.8f);
            hsv[2] = (float) Math.max(hsv[2] - differential_value, 0.1f);
            colors[1] = Color.HSVToColor(hsv);
        }

        return colors;
    }

    /**
     * Paints textureColor across the canvas, optionally blended with a texture resource scaled by
     * resizeRatio. It then keeps only the parts where the mask is opaque. The mask is scaled by
     * the same resizeRatio and drawn from the canvas origin.
     */
    public void drawTexture(Canvas srcCanvas, Texture texture, int textureColor, Bitmap mask, float resizeRatio) {
        Paint textureStamp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        textureStamp.setStyle(Paint.Style.FILL);
        textureStamp.setColor(textureColor);

        // Draw a texture image
        if (texture.getResId() != Texture.NONE.getResId()) {

            textureBmp = BitmapDecoder.from(mContext.getResources(), texture.getResId()).scaleBy(resizeRatio).decode();

            // Blend mode
            switch (texture.getBlendMode()) {
                // The color is filled first and the texture is multiplied onto it, so the texture
                // darkens the flat color.
                case MULTIPLY:
                    srcCanvas.drawPaint(textureStamp);
                    textureStamp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    srcCanvas.drawBitmap(textureBmp, 0, 0, textureStamp);
                    break;
                // The order is reversed here: the texture is drawn plainly, then the color is laid
                // over it with PorterDuff OVERLAY.
                case HARDLIGHT:
                    srcCanvas.drawBitmap(textureBmp, 0, 0, null);
                    textureStamp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
                    srcCanvas.drawPaint(textureStamp);
                    break;
                // Other blend modes draw nothing in this step, leaving the canvas as it was before
                // the mask is applied.
                default:
                    break;
            }

            // Recycling frees the decoded pixels at once, and the field is cleared so no recycled
            // bitmap stays referenced.
            textureBmp.recycle();
            textureBmp = null;

        } else {
            srcCanvas.drawPaint(textureStamp);
        }

        Paint maskstamp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // DST_IN keeps the canvas pixels only where the mask has alpha, scaling their alpha by the
        // mask's alpha.
        maskstamp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Matrix matrix = new Matrix();
        matrix.postScale(resizeRatio, resizeRatio);

        srcCanvas.drawBitmap(mask, matrix, maskstamp);
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getBmpWidth() {
        return bmpWidth;
    }

    public int getBmpHeight() {
        return bmpHeight;
    }

    public int getViewMarginTop() {
        return viewMarginTop;
    }

    public int getViewMarginLeft() {
        return viewMarginLeft;
    }

    /**
     * Rounds by adding 0.5 before truncating: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, so
     * 26 px.
     */
    public int convertPixelFromDp(float dp) {
        // Get the screen's density scale
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Palette entries are fixed HSB triples in the 0..360 and 0..100 ranges that colorFromHSB
     * expects, converted once when the constructor builds defaultColors.
     */
    private int myGrayColor(){
        return colorFromHSB(0, 0, 60);
    }

    private int flatBlackColor(){
        return colorFromHSB(0, 0, 17);
    }

    private int flatBlueColor(){
        return colorFromHSB(224, 50, 63);
    }

    private int flatBrownColor(){
        return colorFromHSB(24, 45, 37);
    }

    private int flatCoffeeColor(){
        return colorFromHSB(25, 31, 64);
    }

    private int flatForestGreenColor(){
        return colorFromHSB(138, 45, 37);
    }

    private int flatGrayColor(){
        return colorFromHSB(184, 10, 65);
    }

    private int flatGreenColor(){
        return colorFromHSB(145, 77, 80);
    }

    private int flatLimeColor(){
        return colorFromHSB(74, 70, 78);
    }

    private int flatMagentaColor(){
        return colorFromHSB(283, 51, 71);
    }

    private int flatMaroonColor(){
        return colorFromHSB(5, 65, 47);
    }

    private int flatMintColor(){
        return colorFromHSB(168, 86, 74);
    }

    private int flatNavyBlueColor(){
        return colorFromHSB(210, 45, 37);
    }

    private int flatOrangeColor(){
        return colorFromHSB(28, 85, 90);
    }

    private int flatPinkColor(){
        return colorFromHSB(324, 49, 96);
    }

    private int flatPlumColor(){
        return colorFromHSB(300, 45, 37);
    }

    private int flatPowderBlueColor(){
        return colorFromHSB(222, 24, 95);
    }

    private int flatPurpleColor(){
        return colorFromHSB(253, 52, 77);
    }

    private int flatRedColor(){
        return colorFromHSB(6, 74, 91);
    }

    private int flatSandColor(){
        return colorFromHSB(42, 25, 94);
    }

    private int flatSkyBlueColor(){
        return colorFromHSB(204, 76, 86);
    }

    private int flatTealColor(){
        return colorFromHSB(195, 55, 51);
    }

    private int flatWatermelonColor(){
        return colorFromHSB(356, 53, 94);
    }

    private int flatWhiteColor(){
        return colorFromHSB(192, 2, 95);
    }

    private int flatYellowColor(){
        return colorFromHSB(48, 99, 100);
    }

    private int flatBlackColorDark(){
        return colorFromHSB(0, 0, 5);
    }

    private int flatBlueColorDark(){
        return colorFromHSB(224, 56, 51);
    }

    private int flatBrownColorDark(){
        return colorFromHSB(25, 45, 31);
    }

    private int flatCoffeeColorDark(){
        return colorFromHSB(25, 34, 56);
    }

    private int flatForestGreenColorDark(){
        return colorFromHSB(135, 44, 31);
    }

    private int flatGrayColorDark(){
        return colorFromHSB(184, 10, 55);
    }

    private int flatGreenColorDark(){
        return colorFromHSB(145, 78, 68);
    }

    private int flatLimeColorDark(){
        return colorFromHSB(74, 81, 69);
    }

    private int flatMagentaColorDark(){
        return colorFromHSB(282, 61, 68);
    }

    private int flatMaroonColorDark(){
        return colorFromHSB(4, 68, 40);
    }

    private int flatMintColorDark(){
        return colorFromHSB(168, 86, 63);
    }

    private int flatNavyBlueColorDark(){
        return colorFromHSB(210, 45, 31);
    }

    private int flatOrangeColorDark(){
        return colorFromHSB(24, 100, 83);
    }

    private int flatPinkColorDark(){
        return colorFromHSB(327, 57, 83);
    }

    private int flatPlumColorDark(){
        return colorFromHSB(300, 46, 31);
    }

    private int flatPowderBlueColorDark(){
        return colorFromHSB(222, 28, 84);
    }

    private int flatPurpleColorDark(){
        return colorFromHSB(253, 56, 64);
    }

    private int flatRedColorDark(){
        return colorFromHSB(6, 78, 75);
    }

    private int flatSandColorDark(){
        return colorFromHSB(42, 30, 84);
    }

    private int flatSkyBlueColorDark(){
        return colorFromHSB(204, 78, 73);
    }

    private int flatTealColorDark(){
        return colorFromHSB(196, 54, 45);
    }

    private int flatWatermelonColorDark(){
        return colorFromHSB(358, 61, 85);
    }

    private int flatWhiteColorDark(){
        return colorFromHSB(204, 5, 78);
    }

    private int flatYellowColorDark(){
        return colorFromHSB(40, 100, 100);
    }
}
