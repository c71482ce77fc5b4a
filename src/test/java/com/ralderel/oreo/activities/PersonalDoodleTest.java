/*
 * Covers the personal stamp screen, built by doodleController with row and column extras, from a
 * PNG saved at FileManager's temporary doodle path. The tests write that image before the activity
 * is created, post an Integer on the default EventBus and idle the main looper to move the screen
 * on. They then check the thresholded stamp's pixels, that the step survives recreation, that up
 * asks before leaving, that the camera fragment is removed after capture, and that a capture which
 * cannot be written closes the screen with an error toast.
 */
package com.ralderel.oreo.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.SeekBar;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.files.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import de.greenrobot.event.EventBus;

/** The personal stamp's steps: the threshold's brightness rule, and a capture that cannot be saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalDoodleTest {

    /**
     * Returns only the activity; the test that recreates the screen keeps the controller instead.
     */
    private static PersonalDoodleActivity doodle() {
        return doodleController().get();
    }

    private static ActivityController<PersonalDoodleActivity> doodleController() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PersonalDoodleActivity.class)
                .putExtra("personal_row", 0).putExtra("personal_column", 0); // as the sticker menu starts it
        // setup runs create through resume, so the screen is ready when returned.
        return Robolectric.buildActivity(PersonalDoodleActivity.class, i).setup();
    }

    @Test
    public void thresholdKeepsDarkColoursByTheirBrightness() throws Exception {
        // left half pure blue (brightness 18), right half pure red (54), as the camera step leaves it
        Bitmap frame = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // Red fills the whole frame first, then the blue rectangle covers x from 0 to 128, leaving
        // the right half red.
        frame.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(frame).drawRect(0, 0, 128, 256, blue);
        // The image is written before the activity is built so it is on disk when the screen reads
        // it.
        try (FileOutputStream o = new FileOutputStream(FileManager.getTmpPersonalDoodleImageName())) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        PersonalDoodleActivity a = doodle();
        // Integer 203 is posted on the default bus, and idling the main looper lets the screen
        // handle it before the seek bar is looked up.
        EventBus.getDefault().post(Integer.valueOf(203));
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar threshold = (SeekBar) a.findViewById(R.id.seekber_threshold);
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(threshold).getOnSeekBarChangeListener().onProgressChanged(threshold, 20, true); // threshold 40
        a.findViewById(R.id.btn_ok).performClick();
        // The final image is read back from the path the activity reports.
        Bitmap stamp = BitmapFactory.decodeFile(a.getFinalPersonalDoodleImageName());
        // turned 90 degrees: the blue half is on top
        assertEquals(Color.WHITE, stamp.getPixel(128, 20));
        assertEquals(0, Color.alpha(stamp.getPixel(128, 235)));
    }

    @Test
    public void theThresholdStepStaysWhenTheScreenIsRecreated() throws Exception {
        try (FileOutputStream o = new FileOutputStream(FileManager.getTmpPersonalDoodleImageName())) {
            // A blank 256 by 256 frame is enough here, as only the screen's state is checked.
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        ActivityController<PersonalDoodleActivity> controller = doodleController();
        EventBus.getDefault().post(Integer.valueOf(203));
        shadowOf(Looper.getMainLooper()).idle();
        // recreate tears the activity down and builds a new one; btn_ok on the new one shows the
        // step was restored.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().findViewById(R.id.btn_ok));
    }

    @Test
    public void upAsksBeforeLeaving() {
        PersonalDoodleActivity a = doodle();
        shadowOf(a).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_exit_decor_msg), shadowOf(confirm).getMessage().toString());
        // The negative button keeps the screen open; a second up is then confirmed with the
        // positive button, which finishes it with RESULT_CANCELED.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        shadowOf(a).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void theAdjustStepClosesTheCamera() throws Exception {
        PersonalDoodleActivity a = doodle();
        // The camera fragment is in place before the capture.
        assertNotNull(a.getFragmentManager().findFragmentById(R.id.personal_doodle_surface));
        a.findViewById(R.id.btn_capture).performClick();
        // The adjust step appears after the capture rather than at once, so the test polls for its
        // btn_ok.
        TestSupport.waitFor(() -> a.findViewById(R.id.btn_ok) != null);
        assertNull(a.getFragmentManager().findFragmentById(R.id.personal_doodle_surface));
    }

    @Test
    public void aCaptureThatCannotBeSavedShowsTheErrorAndCloses() throws Exception {
        File tmp = new File(FileManager.getTmpPersonalDoodleImageName());
        tmp.delete();
        // mkdirs on tmp/x turns the tmp path itself into a folder.
        assertTrue(new File(tmp, "x").mkdirs()); // a folder where the PNG goes: the write fails
        PersonalDoodleActivity a = doodle();
        a.findViewById(R.id.btn_capture).performClick();
        // The screen finishes on its own once saving fails; only then is the toast read.
        TestSupport.waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.error_save_photo), ShadowToast.getTextOfLatestToast());
    }
}
