/*
 * Checks that the home screen's left button leads through the image picker's PickerActivity to
 * CropActivity with the chosen file. devicePhoto writes one-colour JPEGs into the public Pictures
 * folder, and the modification times it sets decide the picker's order. The test replays each
 * hand-off by hand: it takes the intent the home screen started, builds the picker from it, clicks
 * a grid item and feeds the picker's result back with receiveResult. findGrid locates the picker's
 * GridView and is also used by CollageActivityTest.
 */
package com.ralderel.oreo.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;

import net.yazeed44.imagepicker.PickerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChoosePhotoTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** A JPEG of one colour in the device's picture folder, modified at the given time. */
    static File devicePhoto(String name, int w, int h, int color, long modified) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        // The modification time decides the picker's order: it lists the newest file first.
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void galleryPickOpensCropOnThePickedPhoto() throws Exception {
        File older = devicePhoto("older.jpg", 60, 40, Color.RED, 1_000_000L);
        devicePhoto("newer.jpg", 40, 60, Color.BLUE, 2_000_000L);
        // The read permission is granted before the home screen is built and the picker opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = TestSupport.home();

        main.findViewById(R.id.btn_left).performClick();

        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), sent.intent.getComponent().getClassName());
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, sent.intent).setup().get();
        GridView grid = findGrid(picker);
        // One grid child for each of the two photos written above.
        assertEquals(2, grid.getChildCount());
        // newest first: the older photo is the second item
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are handed to the home screen here.
        shadowOf(main).receiveResult(sent.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen receives the picked file as an absolute path under the "pickedImageKey"
        // extra.
        assertEquals(older.getAbsolutePath(), crop.getStringExtra("pickedImageKey"));
    }

    static GridView findGrid(PickerActivity picker) {
        // The first child of the content frame is the picker layout's root; only its direct
        // children are searched, so a grid nested any deeper ends in the AssertionError.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof GridView) return (GridView) root.getChildAt(i);
        }
        throw new AssertionError("no grid");
    }
}
