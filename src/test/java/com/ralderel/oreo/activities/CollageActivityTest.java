/*
 * Drives CollageActivity from start to finish under native graphics. The main test picks three
 * photos through the home screen's right button, switches templates, drags cells to swap one photo
 * and clear another, saves, checks the saved image's pixels cell by cell, then backs out and
 * expects the picker to reopen on the same files. The other two tests check that a long press
 * released in place and an unreadable file leave the screen usable, and that a failed save keeps
 * the photos so a retry succeeds. cell, open, touch and drag build the views and motion events
 * these steps need.
 */
package com.ralderel.oreo.activities;

import static com.ralderel.oreo.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.collage.CollageTemplate;
import com.ralderel.oreo.collage.CollageTemplateFactory;
import com.ralderel.oreo.collage.DraggableCollage;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.PhotoHelper;

import net.yazeed44.imagepicker.PickerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The image cells of the collage, in template order. */
    private static DraggableCollage cell(Activity a, int i) {
        ViewGroup layout = (ViewGroup) a.findViewById(R.id.collage_layout);
        // Cells sit at even child indices because another view follows each one; with three photos
        // the layout has six children and cell 2 is child 4.
        return (DraggableCollage) layout.getChildAt(i * 2);
    }

    private static CollageActivity open(Intent sent) throws Exception {
        final CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, sent).setup().get();
        // Bitmaps load off the main thread and arrive through the main looper, so the wait ends
        // only when all six children exist and each of the three cells has its bitmap.
        waitFor(() -> ((ViewGroup) collage.findViewById(R.id.collage_layout)).getChildCount() == 6
                && cell(collage, 0).getActiveBitmap() != null && cell(collage, 1).getActiveBitmap() != null
                && cell(collage, 2).getActiveBitmap() != null);
        // One more idle runs work queued after the last bitmap arrived, before the cells are
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        return collage;
    }

    private static void touch(Activity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sent through the activity rather than one view, so the view under (x, y) in the window
        // receives it, as a real touch would.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates of the centre: a view at (0, 100) sized 200x300 gives (100, 250).
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** Long press on the cell, drag to (x, y) in the window, let go. */
    private static void drag(Activity a, View from, float x, float y) {
        float[] start = centre(from);
        touch(a, MotionEvent.ACTION_DOWN, start[0], start[1]);
        // Holding for one second of looper time passes the long-press timeout, so the move that
        // follows drags the photo rather than being read as a plain touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(a, MotionEvent.ACTION_MOVE, x, y);
        touch(a, MotionEvent.ACTION_UP, x, y);
        // Lets the drop and its animations finish before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void threePickedPhotosMakeACollageAndBackReopensThePicker() throws Exception {
        File red = ChoosePhotoTest.devicePhoto("red.jpg", 300, 200, Color.RED, 1_000_000L);
        File green = ChoosePhotoTest.devicePhoto("green.jpg", 200, 300, Color.GREEN, 2_000_000L);
        // Each photo gets a distinct size and colour; red is oldest and blue newest.
        File blue = ChoosePhotoTest.devicePhoto("blue.jpg", 200, 200, Color.BLUE, 3_000_000L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = TestSupport.home();

        main.findViewById(R.id.btn_right).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
        GridView grid = ChoosePhotoTest.findGrid(picker);
        // The grid lists newest first, so clicking indices 2, 1, 0 selects red, green, blue: the
        // order the paths are expected in below.
        for (int i = 2; i >= 0; i--) grid.performItemClick(grid.getChildAt(i), i, i);
        ((ViewGroup) grid.getParent()).getChildAt(0).performClick();
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CollageActivity.class.getName(), sent.intent.getComponent().getClassName());
        String[] paths = {red.getAbsolutePath(), green.getAbsolutePath(), blue.getAbsolutePath()};
        // The collage receives the paths in the order they were clicked.
        assertArrayEquals(paths, sent.intent.getStringArrayExtra("pickedImagesKey"));

        final CollageActivity collage = open(sent.intent);
        int width = collage.getResources().getDisplayMetrics().widthPixels;
        // The template list for three photos at this screen width; the screen must show one
        // thumbnail for each.
        List<CollageTemplate> forThree = CollageTemplateFactory.getCollageTemplate(3, width);
        ViewGroup templates = (ViewGroup) ((ViewGroup) collage.findViewById(R.id.collage_template)).getChildAt(0);
        assertEquals(forThree.size(), templates.getChildCount());
        // the first template has the first photo in a row across the top; the second in a column at the left
        assertTrue(cell(collage, 0).getWidth() > cell(collage, 0).getHeight());
        // Switching to the second template re-lays out the cells; the 500 ms idle lets that layout
        // and its animation finish.
        templates.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(cell(collage, 0).getWidth() < cell(collage, 0).getHeight());

        // red onto green swaps them; blue dropped on the delete strip at the bottom leaves its cell empty
        float[] target = centre(cell(collage, 1));
        // Dropping cell 0 on cell 1's centre swaps their photos.
        drag(collage, cell(collage, 0), target[0], target[1]);
        // Dropping 5 pixels above the window's bottom lands on the delete strip, which empties
        // cell 2.
        drag(collage, cell(collage, 2), target[0], collage.getWindow().getDecorView().getHeight() - 5);

        shadowOf(collage).clickMenuItem(R.id.action_done);
        // Saving runs off the main thread; the screen finishes only after the file is written.
        waitFor(collage::isFinishing);
        assertEquals(DecorationActivity.class.getName(), shadowOf(collage).getNextStartedActivity().getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(PhotoHelper.getMainPhotoPath());
        // The saved collage is square, with each side getMaximumOutputSize of the screen width.
        int max = PhotoHelper.getMaximumOutputSize(width);
        assertEquals(max, saved.getWidth());
        assertEquals(max, saved.getHeight());
        // After the swap and delete, template 1's first rect holds green, its second red, and the
        // third, now empty, shows the white background.
        int[] expected = {Color.GREEN, Color.RED, Color.WHITE};
        for (int i = 0; i < 3; i++) {
            RectF r = forThree.get(1).getRects().get(i);
            // Rects are fractions of the output, so a rect with left 0.5 in a 1000 px image is
            // sampled at x 503: 3 px in from its top-left corner and, below, 3 px in from its
            // bottom-right.
            CropActivityTest.assertColor(expected[i], saved.getPixel((int) (r.left * max) + 3, (int) (r.top * max) + 3));
            CropActivityTest.assertColor(expected[i], saved.getPixel((int) (r.right * max) - 3, (int) (r.bottom * max) - 3));
        }
        // each photo stays inside its cell: the border between the two columns stays white
        RectF left = forThree.get(1).getRects().get(0), right = forThree.get(1).getRects().get(2);
        // The sample sits halfway between the first rect's right edge and the third rect's left
        // edge, at the third rect's vertical centre.
        CropActivityTest.assertColor(Color.WHITE, saved.getPixel((int) ((left.right + right.left) / 2 * max), (int) (right.centerY() * max)));

        // back, confirmed, hands the picked paths back and MainActivity opens the picker on them again
        CollageActivity again = open(sent.intent);
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back does not finish at once; it opens a confirm dialog whose positive button closes the
        // screen.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        // The collage's result carries the picked paths; the home screen answers by starting the
        // picker again with those paths and the multiple-pick flag.
        shadowOf(main).receiveResult(sent.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        ShadowActivity.IntentForResult repick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), repick.intent.getComponent().getClassName());
        assertArrayEquals(paths, repick.intent.getStringArrayExtra("pickedImagesKey"));
        assertTrue(repick.intent.getBooleanExtra("pickedMultipleKey", false));
    }

    @Test
    public void aLongPressLetGoInPlaceAndAnUnreadablePhotoLeaveTheScreenWorking() throws Exception {
        File red = ChoosePhotoTest.devicePhoto("red.jpg", 300, 200, Color.RED, 1_000_000L);
        // Text bytes under a .jpg name, so decoding this file fails.
        File broken = new File(red.getParentFile(), "broken.jpg");
        try (FileOutputStream o = new FileOutputStream(broken)) {
            o.write("not an image".getBytes());
        }
        // The home screen is built and settled first, although the collage intent is made directly
        // rather than through the picker.
        TestSupport.home();
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class)
                .putExtra("pickedImagesKey", new String[]{red.getAbsolutePath(), broken.getAbsolutePath()});
        final CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, sent).setup().get();
        // Two paths give four children; only cell 0 is waited on, because the broken file leaves
        // cell 1 without a bitmap.
        waitFor(() -> ((ViewGroup) collage.findViewById(R.id.collage_layout)).getChildCount() == 4
                && cell(collage, 0).getActiveBitmap() != null);
        shadowOf(Looper.getMainLooper()).idle();

        // a first long press let go without moving puts the photo back
        float[] at = centre(cell(collage, 0));
        // Down, a second of looper time to pass the long-press timeout, then up at the same point
        // with no move in between.
        touch(collage, MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(collage, MotionEvent.ACTION_UP, at[0], at[1]);
        // Releasing in place hides the thumbnail shown during the drag again.
        assertEquals(View.GONE, collage.findViewById(R.id.collage_selected_thumbnail).getVisibility());

        // the cell the broken file left empty does not stop back from closing the screen
        collage.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(collage.isFinishing());
    }

    @Test
    public void aSaveThatFailsKeepsThePhotosForTheRetry() throws Exception {
        File red = ChoosePhotoTest.devicePhoto("red.jpg", 300, 200, Color.RED, 1_000_000L);
        TestSupport.home();
        // ori is the path the save writes its JPEG to and the path the retry's result is decoded
        // from below.
        File ori = new File(FileManager.getOriginalImageName());
        assertTrue(new File(ori, "x").mkdirs()); // a folder where the JPEG goes: the write fails
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class)
                .putExtra("pickedImagesKey", new String[]{red.getAbsolutePath(), red.getAbsolutePath()});
        final CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, sent).setup().get();
        waitFor(() -> ((ViewGroup) collage.findViewById(R.id.collage_layout)).getChildCount() == 4
                && cell(collage, 0).getActiveBitmap() != null);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(collage).clickMenuItem(R.id.action_done);
        // Waits until the newest alert dialog shows the save-failure message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && collage.getString(R.string.error_save_photo)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // After the failure, cell 0 still holds its loaded bitmap, so the retry can draw it again.
        assertNotNull(cell(collage, 0).getActiveBitmap().mBitmap);
        // The child must go first because a directory with contents cannot be deleted; && also
        // skips the second delete if the first fails.
        assertTrue(new File(ori, "x").delete() && ori.delete());
        shadowOf(collage).clickMenuItem(R.id.action_done);
        waitFor(collage::isFinishing);
        Bitmap saved = BitmapFactory.decodeFile(ori.getPath());
        // A quarter of the way in lies well inside the first cell, which shows the red photo.
        CropActivityTest.assertColor(Color.RED, saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 4));
    }
}
