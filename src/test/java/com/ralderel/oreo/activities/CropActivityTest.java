/*
 * Exercises CropActivity after a gallery pick: every shape, align and background control, the
 * fit/fill snap of a rotated photo, and the image saved for DecorationActivity. quarteredPhoto
 * makes a photo whose four colour blocks show any rotation or mirroring in the output. openCrop
 * skips the picker by answering the home screen's started intent directly, and twist rotates the
 * photo's matrix about its on-screen centre the way a gesture would. assertColor, drawFrame and
 * tap are package-visible, and assertColor is also used by CollageActivityTest.
 */
package com.ralderel.oreo.activities;

import static com.ralderel.oreo.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.collage.DraggableCollage;
import com.ralderel.oreo.helper.MatrixHelper;
import com.ralderel.oreo.helper.PhotoHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** 400x300, quarters red, blue (top) and green, yellow (bottom). */
    private static File quarteredPhoto() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File photo = new File(dir, "quarters.jpg");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            // i % 2 picks the column and i / 2 the row: i = 3 fills x 200 to 400 and y 150 to 300
            // with yellow, the bottom-right quarter.
            c.drawRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150, p);
        }
        try (FileOutputStream o = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        return photo;
    }

    static void assertColor(int expected, int actual) {
        // Each of red, green and blue must differ by less than 16 levels to allow for JPEG loss;
        // alpha is not compared.
        assertTrue(String.format("expected %08x, was %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 16
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    /** Robolectric lays out but draws no frames; the colour picker places its panels when it is drawn. */
    static void drawFrame(Activity a) {
        View root = a.getWindow().getDecorView();
        // Drawing into a throwaway bitmap is enough to run the views' draw code; the decor view
        // must already be laid out, since the bitmap takes its size.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A tap, then the frames that follow it (layout, animations). */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Half a second of looper time covers the layout changes and animations the click starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The gallery button, the picker's answer, then the crop screen with the photo loaded. */
    private static CropActivity openCrop() throws Exception {
        File photo = quarteredPhoto();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = TestSupport.home();
        main.findViewById(R.id.btn_left).performClick();
        // The intent the left button started is answered with RESULT_OK and the photo's path, as
        // the picker would answer.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("pickedImageKey", photo.getAbsolutePath()));
        // The home screen answers the result by starting the crop screen; that intent is taken and
        // built here.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final DraggableCollage image = image(crop);
        waitFor(() -> image.getActiveBitmap() != null);
        return crop;
    }

    private static DraggableCollage image(CropActivity crop) {
        return (DraggableCollage) ((ViewGroup) crop.findViewById(R.id.collage_layout)).getChildAt(0);
    }

    private static float degrees(DraggableCollage image) {
        // The matrix's rotation comes back in radians and is turned into degrees for the
        // comparisons.
        return (float) Math.toDegrees(MatrixHelper.getMatrixData(image.getActiveBitmap().getCurrentMatrix()).getRadian());
    }

    /** A two-finger twist to the given angle, as it leaves the photo's matrix. */
    private static void twist(DraggableCollage image, float to) {
        RectF r = new RectF(0, 0, image.getActiveBitmap().mBitmap.getWidth(), image.getActiveBitmap().mBitmap.getHeight());
        // Mapping the bitmap's bounds through the matrix gives the photo's rect on screen, whose
        // centre is the pivot.
        image.getActiveBitmap().getCurrentMatrix().mapRect(r);
        // Rotating by the difference makes the final angle equal to: from 0 toward -10 turns by
        // -10; from 0 toward 80 turns by 80.
        image.getActiveBitmap().getCurrentMatrix().postRotate(to - degrees(image), r.centerX(), r.centerY());
    }

    @Test
    public void fitAndFillTurnATwistedPhotoToTheNearestRightAngle() throws Exception {
        CropActivity crop = openCrop();
        DraggableCollage image = image(crop);
        tap(crop, R.id.btn_align);
        twist(image, -10);
        tap(crop, R.id.align_fit_fill);
        // -10 degrees snaps to the nearest right angle, 0; 80 snaps to 90 below; each is checked
        // within one degree.
        assertEquals(0, degrees(image), 1);
        twist(image, 80);
        tap(crop, R.id.align_fit_fill);
        assertEquals(90, degrees(image), 1);
    }

    @Test
    public void cropSavesTheTemplateSizeAndOpensDecoration() throws Exception {
        final CropActivity crop = openCrop();
        ViewGroup layout = (ViewGroup) crop.findViewById(R.id.collage_layout);

        // shape: square, landscape, then portrait
        tap(crop, R.id.btn_crop_square);
        tap(crop, R.id.btn_crop_landscape);
        // Portrait is tapped last, so it sets the shape that is saved.
        tap(crop, R.id.btn_crop_portrait);
        // align: fill then fit, rotate, flip, then to the right and to the bottom
        tap(crop, R.id.btn_align);
        tap(crop, R.id.align_fit_fill);
        // The first tap fills and the second fits.
        tap(crop, R.id.align_fit_fill);
        tap(crop, R.id.align_rotate);
        tap(crop, R.id.align_flip);
        tap(crop, R.id.align_move_x);
        tap(crop, R.id.align_move_y);
        // background: white, black, then a colour from the custom picker
        tap(crop, R.id.btn_bg);
        tap(crop, R.id.btn_bg_white);
        tap(crop, R.id.btn_bg_black);
        tap(crop, R.id.btn_bg_custom);
        // The custom picker starts from white, and the layout shows that before anything is
        // touched.
        assertEquals(Color.WHITE, ((ColorDrawable) layout.getBackground()).getColor()); // the picker starts from white
        // Without a drawn frame the picker's panels have no place, and the touch below would hit
        // nothing.
        drawFrame(crop);
        View picker = crop.findViewById(R.id.bg_custom_picker);
        // Only checked to be neither white nor black below, so the exact colour at this point does
        // not matter.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() * 5 / 6f, picker.getHeight() / 4f);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() * 5 / 6f, picker.getHeight() / 4f);
        int custom = ((ColorDrawable) layout.getBackground()).getColor();
        assertNotEquals(Color.WHITE, custom);
        assertNotEquals(Color.BLACK, custom);

        shadowOf(crop).clickMenuItem(R.id.action_next);
        // Saving runs off the main thread; waitFor polls until the screen finishes.
        waitFor(crop::isFinishing);

        assertEquals(DecorationActivity.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(PhotoHelper.getMainPhotoPath());
        int max = PhotoHelper.getMaximumOutputSize(crop.getResources().getDisplayMetrics().widthPixels);
        // Portrait output is three quarters as wide as it is tall: with max = 1080 the image is
        // 810 by 1080.
        assertEquals(max * 3 / 4, saved.getWidth());
        assertEquals(max, saved.getHeight());
        // the photo, turned a quarter to the left and mirrored, sits in the bottom right corner
        assertColor(custom, saved.getPixel(5, 5));
        assertColor(Color.YELLOW, saved.getPixel(saved.getWidth() / 3, saved.getHeight() / 3));
        // The photo's red quarter ends up at the image's bottom-right corner, and its yellow
        // quarter a third of the way in from the top left.
        assertColor(Color.RED, saved.getPixel(saved.getWidth() - 5, saved.getHeight() - 5));
    }
}
