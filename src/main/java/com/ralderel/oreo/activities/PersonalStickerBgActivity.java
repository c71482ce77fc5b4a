/*
 * Lets the user clear the background of a saved personal sticker image by tapping it. Each tap
 * maps the touch point to a bitmap pixel and flood-fills outward, turning connected pixels whose
 * CIE Lab color is within the threshold of the tapped color transparent. A one-time layout
 * listener computes the scale and offset used for that mapping and places a checkerboard behind
 * the image so cleared areas show. OK writes the result with the chosen transparency back to the
 * same file and returns row, column and path; confirming the exit dialog deletes the file instead.
 */
package com.ralderel.oreo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ralderel.oreo.R;
import com.ralderel.oreo.dialog.ConfirmDialogFragment;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;

import java.util.LinkedList;
import java.util.List;

public class PersonalStickerBgActivity extends ActionBarActivity {

    private Context mContext;
    private ImageView sticker;

    private String path;
    private int row;
    private int column;
    /**
     * Working copy: each tap replaces it with a new bitmap built from the filled pixel array, and
     * reset re-decodes it from path, undoing every tap.
     */
    private Bitmap personalBmp;
    /**
     * Opacity from 0 to 1 taken from the 0–100 transparency seek bar; it is only shown as view
     * alpha until OK draws it into the saved bitmap.
     */
    private float alpha = 1.0f;

    /**
     * Fit scale and top-left of the drawn image, set by the layout listener and used to map
     * touches to bitmap pixels.
     */
    private float imageScale;
    private int imageStartX;
    private int imageStartY;

    private Bitmap checkerPattern;

    /**
     * Reference white used to normalize XYZ in rgbToLab.
     */
    private double REFX_O2_D65 = 95.047,
            REFY_O2_D65 = 100,
            REFZ_O2_D65 = 108.883;

    /**
     * Lab distance a pixel must stay strictly below to count as the tapped color; the seek bar
     * sets it from 0 to 70, starting at this same 20. At 0 no neighbor passes, so only the tapped
     * pixel is cleared.
     */
    private int threshold = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_sticker_bg);

        // show up -
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;

        path = getIntent().getExtras().getString("personal_path");
        row = getIntent().getExtras().getInt("personal_row");
        column = getIntent().getExtras().getInt("personal_column");
        sticker = (ImageView) findViewById(R.id.personal_bg_sticker);

        personalBmp = BitmapFactory.decodeFile(path);

        sticker.setImageBitmap(personalBmp);

        SeekBar seekbarThreshold = (SeekBar) findViewById(R.id.seekber_threshold);
        seekbarThreshold.setMax(70);
        seekbarThreshold.setProgress(20);
        seekbarThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                threshold = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar seekbarAlpha = (SeekBar) findViewById(R.id.seekber_transparency);
        seekbarAlpha.setMax(100);
        seekbarAlpha.setProgress(100);
        seekbarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 40 gives alpha 0.4, shown on the view at once.
                alpha = progress/100.0f;
                sticker.setAlpha(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.personal_bg_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recover original image
                personalBmp = BitmapFactory.decodeFile(path);
                sticker.setImageBitmap(personalBmp);
            }
        });

        findViewById(R.id.personal_bg_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap saveBmp = personalBmp;
                if (alpha < 100) {
                    // create a copy of current image
                    Bitmap transBitmap = Bitmap.createBitmap(personalBmp.getWidth(), personalBmp.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(transBitmap);
                    canvas.drawARGB(0, 0, 0, 0);
                    Paint paint = new Paint();
                    // Paint alpha runs 0–255, so alpha 0.5 gives 127, scaling every pixel's own
                    // alpha by that amount in the copy.
                    paint.setAlpha((int)(alpha * 255));
                    canvas.drawBitmap(personalBmp, 0, 0, paint);
                    // the shown bitmap stays as it is, so a retry applies the alpha once
                    saveBmp = transBitmap;
                }

                // Overwrites the file the image was loaded from; on failure a toast is shown and
                // the activity stays open for another try.
                if (FileManager.writeBitmapPNG(path, saveBmp)) {
                    Intent data = new Intent();
                    data.putExtra("personal_row", row);
                    data.putExtra("personal_column", column);
                    data.putExtra("personal_path", path);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(mContext, R.string.error_save_photo, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // View sizes are only known after layout, so scale, offsets and checkerboard are computed
        // in the first global layout callback.
        ViewTreeObserver viewTree = sticker.getViewTreeObserver();
        if (viewTree.isAlive()) {
            viewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so it runs once; the older method is used below
                    // Jelly Bean, where removeOnGlobalLayoutListener does not exist.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        sticker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        sticker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    float scaleX = (float) sticker.getWidth() / personalBmp.getWidth();
                    float scaleY = (float) sticker.getHeight() / personalBmp.getHeight();
                    // The smaller ratio fits the whole bitmap. Example: view 1080x1200 and bitmap
                    // 540x800 give 2.0 and 1.5, so scale 1.5 and drawn size 810x1200; with the
                    // view's left at 0 the offsets are x 135 and y 0.
                    imageScale = Math.min(scaleX, scaleY);

                    int imageScaleWidth = (int) (personalBmp.getWidth() * imageScale);
                    int imageScaleHeight = (int) (personalBmp.getHeight() * imageScale);

                    imageStartX = sticker.getLeft() + (sticker.getWidth() - imageScaleWidth) / 2;
                    imageStartY = (sticker.getHeight() - imageScaleHeight) / 2;

                    initCheckerBoardBG(imageScaleWidth, imageScaleHeight, imageStartX, imageStartY);
                }
            });
        }

        personalStickerBackgroundRemoval();
    }

    /**
     * Builds a tile of four 7dp squares, #333333 at top-left and bottom-right over #222222,
     * repeats it as the checkerboard view's background, and sizes and offsets that view to cover
     * the drawn image so cleared pixels show the pattern.
     */
    private void initCheckerBoardBG(int imageScaleWidth, int imageScaleHeight, int imageStartX, int imageStartY) {
        int pixelSize = DrawHelper.getInstance(mContext).convertPixelFromDp(7);
        checkerPattern = Bitmap.createBitmap(pixelSize * 2, pixelSize * 2, Bitmap.Config.RGB_565);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xff333333);
        Canvas canvas = new Canvas(checkerPattern);
        canvas.drawColor(Color.parseColor("#222222"));
        Rect rect = new Rect(0, 0, pixelSize, pixelSize);
        canvas.drawRect(rect, fill);
        rect.offset(pixelSize, pixelSize);
        canvas.drawRect(rect, fill);

        View v = findViewById(R.id.personal_bg_checkerboard);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageScaleWidth, imageScaleHeight);
        params.topMargin = imageStartY;
        params.leftMargin = imageStartX;
        v.setLayoutParams(params);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(checkerPattern);
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        v.setBackgroundDrawable(bitmapDrawable);
    }

    /**
     * Called once from onCreate; every touch event the listener receives runs a full fill on a
     * fresh pixel array.
     */
    public void personalStickerBackgroundRemoval() {
        sticker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Undoes the fit: with scale 1.5 and offsets 135 and 0, a touch at (540, 600)
                    // maps to pixel (270, 400). A point outside the bitmap makes getPixel throw
                    // IllegalArgumentException, which the catch swallows so the tap does nothing.
                    int touchX = (int) ((event.getX() - imageStartX) / imageScale);
                    int touchY = (int) ((event.getY() - imageStartY) / imageScale);

                    int touchedRGB = personalBmp.getPixel(touchX, touchY);

                    // A fully transparent pixel has already been cleared, so there is nothing to
                    // fill from.
                    if (touchedRGB == Color.TRANSPARENT) return false;

                    // replace to transparent color
                    int[] pixels = new int[personalBmp.getHeight() * personalBmp.getWidth()];
                    personalBmp.getPixels(pixels, 0, personalBmp.getWidth(), 0, 0, personalBmp.getWidth(), personalBmp.getHeight());

                    // start point
                    interativeBucket(touchX, touchY, touchedRGB, Color.TRANSPARENT, pixels, personalBmp.getWidth(), personalBmp.getHeight());

                    personalBmp = Bitmap.createBitmap(pixels, personalBmp.getWidth(), personalBmp.getHeight(), personalBmp.getConfig());
                    sticker.setImageBitmap(personalBmp);
                    sticker.setAlpha(alpha);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    // flood fill from the start point, replacing colors near oldColor with newColor
    private void interativeBucket(int startX, int startY, int oldColor, int newColor, int[] pixelArray, int width, int height) {
        // Breadth-first: points leave from the front and join at the back. Each pixel takes
        // newColor when it is queued, and since newColor here has zero alpha, isColorNear rejects
        // it afterwards, so no pixel is queued twice and the loop ends. Every neighbor is compared
        // with the start color, not with the pixel it was reached from, so the fill does not drift
        // along a gradient.
        List<Point> list = new LinkedList<Point>();
        pixelArray[startY * width + startX] = newColor;
        list.add(new Point(startX, startY));
        int cnt = 0;
        while (!list.isEmpty()) {
            Point p = list.remove(0);
            int x = p.x;
            int y = p.y;

            if (x < 0 || x >= width || y < 0 || y >= height) continue;

            double[] labBase = rgbToLab(oldColor);
            if (x < width - 1 && isColorNear(pixelArray[x + 1 + y * width], labBase)) {
                pixelArray[x + 1 + width * y] = newColor;
                cnt++;
                list.add(new Point(x + 1, y));
            }

            if (x > 0 && isColorNear(pixelArray[x - 1 + y * width], labBase)) {
                pixelArray[x - 1 + y * width] = newColor;
                cnt++;
                list.add(new Point(x - 1, y));
            }

            if (y < height - 1 && isColorNear(pixelArray[(y + 1) * width + x], labBase)) {
                pixelArray[(y + 1) * width + x] = newColor;
                cnt++;
                list.add(new Point(x, y + 1));
            }

            if (y > 0 && isColorNear(pixelArray[(y - 1) * width + x], labBase)) {
                pixelArray[(y - 1) * width + x] = newColor;
                cnt++;
                list.add(new Point(x, y - 1));
            }
        }

        Log.w("fah", "remove bg: replace cnt = " + cnt);
    }

    /**
     * Euclidean Lab distance. Example: white is about L 100, a 0, b 0, and grey (230,230,230)
     * about L 91, a 0, b 0, a distance near 9, so at the default 20 that grey is cleared with
     * white. Pixels with zero alpha never match, whatever their color.
     */
    private boolean isColorNear(int pixelColor, double[] labBase) {
        if (Color.alpha(pixelColor) == Color.TRANSPARENT) return false;

        double[] labCur = rgbToLab(pixelColor);
        double dif = Math.sqrt(Math.pow(labCur[0] - labBase[0], 2) + Math.pow(labCur[1] - labBase[1], 2) + Math.pow(labCur[2] - labBase[2], 2));
        return dif < threshold;
    }

    // sRGB -> XYZ -> CIE Lab (D65 reference white)
    private double[] rgbToLab(int color) {
        // Each channel is scaled to 0–1 and linearized: values up to 0.04045 use the straight
        // segment, larger ones the 2.4 power curve.
        double R = Color.red(color) / 255.0;
        double G = Color.green(color) / 255.0;
        double B = Color.blue(color) / 255.0;

        if (R > 0.04045) {
            R = Math.pow((R + 0.055) / 1.055, 2.4);
        }
        else {
            R = R / 12.92;
        }
        if (G > 0.04045) {
            G = Math.pow((G + 0.055) / 1.055, 2.4);
        }
        else {
            G = G / 12.92;
        }
        if (B > 0.04045) {
            B = Math.pow((B + 0.055) / 1.055, 2.4);
        }
        else {
            B = B / 12.92;
        }

        R = R * 100.0;
        G = G * 100.0;
        B = B * 100.0;

        // For a neutral grey, X, Y and Z each come out as the same fraction of their reference
        // values, so a and b below are near 0.
        double X = R * 0.4124 + G * 0.3576 + B * 0.1805;
        double Y = R * 0.2126 + G * 0.7152 + B * 0.0722;
        double Z = R * 0.0193 + G * 0.1192 + B * 0.9505;

        X = X / REFX_O2_D65;
        Y = Y / REFY_O2_D65;
        Z = Z / REFZ_O2_D65;

        // Above 0.008856 the cube root is used and below it a linear segment; L then runs from 0
        // for black to about 100 for white.
        if ( X > 0.008856 ) {
            X = Math.pow(X, 1 / 3.0);
        }
        else {
            X = ( 7.787 * X ) + ( 16 / 116.0 );
        }
        if ( Y > 0.008856 ) {
            Y = Math.pow(Y, 1 / 3.0);
        }
        else {
            Y = ( 7.787 * Y ) + ( 16 / 116.0 );
        }
        if ( Z > 0.008856 ) {
            Z = Math.pow(Z, 1 / 3.0);
        }
        else {
            Z = ( 7.787 * Z ) + ( 16 / 116.0 );
        }

        double L = ( 116 * Y ) - 16;
        double a = 500 * ( X - Y );
        double b = 200 * ( Y - Z );

        double[] lab = { L, a, b };
        return lab;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // show up -
                backToDecoration();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        backToDecoration();
    }

    private void backToDecoration() {
        ConfirmDialogFragment confirm = new ConfirmDialogFragment();
        confirm.setContext(mContext);
        confirm.setTitle("");
        confirm.setDescription(getResources().getString(R.string.dialog_exit_decor_msg));
        confirm.setOnConfirmDialogListener(new ConfirmDialogFragment.OnConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // Confirming deletes the image at path before closing without a result, so nothing
                // from this step is kept.
                FileManager.deleteFile(path);
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        confirm.setPositiveButtonLabel(getResources().getString(R.string.txt_ok));
        confirm.setNegativeButtonLabel(getResources().getString(R.string.txt_cancel));
        confirm.show(getSupportFragmentManager(), "");
    }
}
