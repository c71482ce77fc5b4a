/*
 * Drives DecorationActivity end to end with real native pixels and checks both the screen and the
 * JPEG that Done writes. openDecoration rebuilds the state that exists after the home screen's
 * first start and cropping: sticker sets copied and updated over HTTP, a one-colour original JPEG
 * on disk, its path and a scaled preview in PhotoHelper. Each test then taps tool tabs and list
 * items, moves overlays with synthetic touches on the DraggableImageView, and calls save, which
 * presses Done and decodes the first gallery file. Colour checks go through distance and isRed
 * with tolerances, because JPEG compression and scaling shift exact values. The server rule must
 * be running so the catalogue wait and the usage-post waits can complete.
 */
package com.ralderel.oreo.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.WrapperListAdapter;

import com.ralderel.oreo.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.draggable.DraggableBitmap;
import com.ralderel.oreo.draggable.DraggableImageView;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.util.Texture;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import net.yazeed44.imagepicker.PickerActivity;
import rapid.decoder.BitmapDecoder;

/**
 * Native graphics mode makes Bitmap, Canvas and JPEG compression produce real pixels, which every
 * pixel assertion here depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorationJobsTest {

    /**
     * The HTTP server this rule runs answers the app's catalogue requests and the usage posts that
     * postUsage also sends, so both sides see the same per-cell counts.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * The home screen's first start (the bundled sticker sets copied to files), then what CropActivity
     * leaves before it starts DecorationActivity: the original JPEG, its path and the preview.
     */
    private static DecorationActivity openDecoration(int color) throws Exception {
        // setup takes MainActivity through create, start and resume, which starts the first-start
        // copy of the bundled sets; without the wait below, DecorationActivity could open before
        // any set exists.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> StorageHelper.isStickerPreload() && StorageHelper.getNotifyShop() > 0); // copied, then updated from the server
        // A 600 by 600 single-colour photo makes every pixel of the saved result comparable with
        // the input colour, and the tests expect the saved width to stay 600.
        Bitmap photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        String path = FileManager.getOriginalImageName();
        try (FileOutputStream o = new FileOutputStream(path)) {
            // Quality 100 keeps the decoded colour close to the erase colour, though the tests
            // still compare with tolerances.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, o);
        }
        // These two calls record that the original is saved and where it is, which
        // DecorationActivity reads when it draws and saves.
        PhotoHelper.setCollageOriginalSaved();
        PhotoHelper.setMainPhotoPath(path);
        // Screen width is used for both bounds, so the preview fits a square as wide as the
        // display.
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // The preview is decoded at the scale getAspectRationScale returns for this file inside
        // that square, forced to ARGB_8888.
        PhotoHelper.setPreviewPhoto(BitmapDecoder.from(path)
                .scaleBy(PhotoHelper.getAspectRationScale(path, screen, screen, true)).config(Bitmap.Config.ARGB_8888).decode());
        // The explicit intent and setup bring the activity to the resumed state before any test
        // touches its views.
        return Robolectric.buildActivity(DecorationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DecorationActivity.class)).setup().get();
    }

    /** Done: waits for ResultActivity and returns the saved JPEG. */
    private static Bitmap save(DecorationActivity a) throws Exception {
        // peekNextStartedActivityForResult leaves the started intent queued, so
        // doneSavesOpensResultSharesAndGoesHome can still take it with
        // getNextStartedActivityForResult.
        shadowOf(a).clickMenuItem(R.id.action_done);
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // The first name in the sorted list is taken as the file this Done just wrote; the tests
        // open each activity fresh, so that file is the one checked.
        List<String> names = FileManager.getSortedImageNames();
        return BitmapFactory.decodeFile(new File(FileManager.getGalleryFolder(), names.get(0)).getPath());
    }

    /** The items of a horizontal list stand-in (its one child row). */
    private static ViewGroup items(DecorationActivity a, int listId) {
        // Each horizontal list holds a single row view whose children are the clickable items, so
        // indexes into the returned group are item positions.
        return (ViewGroup) ((ViewGroup) a.findViewById(listId)).getChildAt(0);
    }

    private static Bitmap draw(View v) {
        // The bitmap is sized from the view, so the view must already be laid out: a zero width or
        // height makes createBitmap throw IllegalArgumentException.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Lets animations and posted work finish. */
    private static void settle() {
        // Advances the main looper by 500 ms of simulated time, running every posted or delayed
        // task due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Sums the absolute channel differences and ignores alpha; for example rgb(200,40,40) against
     * rgb(190,50,45) gives 10 + 10 + 5 = 25.
     */
    private static int distance(int c, int d) {
        return Math.abs(Color.red(c) - Color.red(d)) + Math.abs(Color.green(c) - Color.green(d)) + Math.abs(Color.blue(c) - Color.blue(d));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0 and meta state 0 are enough for these listeners; the event comes from a
        // pool, so it is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap near the top left of a colour picker's hue panel: hue 0, full saturation. */
    private static void pickRed(DecorationActivity a, int pickerId) throws Exception {
        View picker = a.findViewById(pickerId);
        draw(picker); // lays out its panels
        // Multiplying by density puts the tap at the same dp offset, 12 by 17, on any screen
        // density, so it lands inside the hue panel.
        float dp = a.getResources().getDisplayMetrics().density;
        touch(picker, MotionEvent.ACTION_DOWN, 12 * dp, 17 * dp);
        touch(picker, MotionEvent.ACTION_UP, 12 * dp, 17 * dp);
    }

    private static boolean isRed(int c) {
        // Loose bounds accept a red that a texture, blending or JPEG has shifted; rgb(200,40,40)
        // passes, while the grey 0x808080 fails on red.
        return Color.red(c) > 180 && Color.green(c) < 70 && Color.blue(c) < 70;
    }

    private static float[] centre(DraggableBitmap db) {
        // The bitmap's own centre is mapped through the current matrix into view coordinates, so
        // the result follows every drag, scale and flip.
        float[] p = {db.mBitmap.getWidth() / 2f, db.mBitmap.getHeight() / 2f};
        db.getCurrentMatrix().mapPoints(p);
        return p;
    }

    /** Posts one use itself and returns the count the stand-in server answers for that cell. */
    private static int postUsage(int id, int row, int column) throws Exception {
        // Posts to the same server_url the app uses, so this request and the app's own post land
        // on the same counter.
        HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url)
                + "sticker_usages.json").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"sticker_usage\":{\"sticker_id\":" + id + ",\"row\":" + row + ",\"column\":" + column + "}}").getBytes());
        String body = new String(c.getInputStream().readAllBytes());
        // The reply carries the updated count for that sticker set, row and column under
        // sticker_usage.count.
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("sticker_usage").get("count").getAsInt();
    }

    /** The app's own post arrived once the server counts one more than the test posted. */
    private static void assertUsageLogged(int id, int row, int column) throws Exception {
        // A one-element array lets the lambda count the test's own posts across retries.
        int[] mine = {0};
        TestSupport.waitFor(() -> {
            try {
                // Each try adds one post of its own, so a count above that total means the app
                // posted for this cell too; with mine at 2, a count of 3 passes.
                return postUsage(id, row, column) > ++mine[0];
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so I/O errors are rethrown unchecked
                // and end the wait.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void filterShowsAndIsSaved() throws Exception {
        int red = Color.rgb(200, 40, 40);
        DecorationActivity a = openDecoration(red);
        // Opening the filter tab fills filters_layout; items is read after the click because the
        // list is built then.
        a.findViewById(R.id.btn_filter).performClick();
        ViewGroup filters = items(a, R.id.filters_layout);
        // The last of the 14 items is chosen, the one the comment below calls lookup_filter_13.
        assertEquals(14, filters.getChildCount());
        filters.getChildAt(13).performClick();

        // the photo is shown through lookup_filter_13, and saved so
        ImageView shown = (ImageView) ((ViewGroup) a.findViewById(R.id.gpuimage)).getChildAt(0);
        Bitmap preview = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        int filtered = preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
        // More than 60 from the input proves the filter changed the colour, not just scaled the
        // photo.
        assertTrue(distance(filtered, red) > 60);
        Bitmap saved = save(a);
        // A width of 600 shows the save works at the original's size, not the preview's.
        assertEquals(600, saved.getWidth());
        // The saved centre must match what the preview showed within 10, so the same filter
        // reached the saved file.
        assertTrue(distance(saved.getPixel(300, 300), filtered) < 10);
        assertEquals(0, items(a, R.id.filters_layout).getChildCount()); // done empties the list
    }

    @Test
    public void pictureFrameInChosenColourShowsAndIsSaved() throws Exception {
        int green = Color.rgb(40, 160, 60);
        DecorationActivity a = openDecoration(green);
        a.findViewById(R.id.btn_frame).performClick();
        ViewGroup frames = items(a, R.id.frame_layout);
        // Frame 1 is the second of the 18 frames; settle lets its placement run before the
        // overlays are counted.
        assertEquals(18, frames.getChildCount());
        frames.getChildAt(1).performClick();
        settle();
        // This frame is placed as 8 separate overlays on the draggable canvas.
        assertEquals(8, a.getDraggable().getStickerOverlayList().size());
        // Picking red recolours the frame after it has been placed.
        pickRed(a, R.id.frame_color_picker);

        DraggableImageView canvas = a.getDraggable();
        Bitmap shown = draw(canvas);
        // x = 1 at half height sits on the frame's left edge; the hex colour is the failure
        // message.
        assertTrue(Integer.toHexString(shown.getPixel(1, canvas.getHeight() / 2)), isRed(shown.getPixel(1, canvas.getHeight() / 2)));

        Bitmap saved = save(a);
        // In the 600 px save the frame edge is checked at x = 2, while the photo centre must keep
        // its green within 10.
        assertTrue(Integer.toHexString(saved.getPixel(2, 300)), isRed(saved.getPixel(2, 300)));
        assertTrue(distance(saved.getPixel(300, 300), green) < 10);
        assertEquals(0, frames.getChildCount()); // done empties the list
    }

    /** Issue 7: a sticker from a bundled set is placed, dragged, flipped; another is deleted; the save shows it in place. */
    @Test
    public void stickerPlacedMovedFlippedAndSaved() throws Exception {
        int gray = Color.rgb(128, 128, 128);
        DecorationActivity a = openDecoration(gray);
        ViewGroup sets = items(a, R.id.stickers_layout);
        assertEquals(4, sets.getChildCount()); // personal, then the sticker sets 7, 6 and 5
        // Index 3 is the last set in the row, set 5 according to the count comment above.
        sets.getChildAt(3).performClick();
        GridView grid = (GridView) a.findViewById(R.id.grip_body_grid);
        // The GridView wraps its adapter, so the cell count is read from the wrapped adapter: 48
        // cells for set 5.
        assertEquals(48, ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount());
        grid.performItemClick(null, 3, 3); // row 0, column 3: the red cross
        // Placing a sticker must also post a usage for set 5, row 0, column 3.
        assertUsageLogged(5, 0, 3);

        DraggableImageView canvas = a.getDraggable();
        DraggableBitmap cross = canvas.getActiveBitmap();
        assertEquals(1, canvas.getStickerOverlayList().size());
        // The drag from the centre moves the sticker by -20 and -10 view pixels, then the flip is
        // applied.
        float[] start = centre(cross);
        touch(canvas, MotionEvent.ACTION_DOWN, start[0], start[1]);
        touch(canvas, MotionEvent.ACTION_MOVE, start[0] - 20, start[1] - 10);
        touch(canvas, MotionEvent.ACTION_UP, start[0] - 20, start[1] - 10);
        a.findViewById(R.id.btn_sticker_flip).performClick();
        float[] moved = centre(cross);
        // The centre must sit where the drag left it within 1 px after the flip, so the flip
        // mirrors about the centre.
        assertEquals(start[0] - 20, moved[0], 1);
        assertEquals(start[1] - 10, moved[1], 1);
        // Mapping both ends of the bitmap's top edge: a mirrored sticker maps its left end to the
        // right of its right end.
        float[] left = {0, 0, cross.mBitmap.getWidth(), 0};
        cross.getCurrentMatrix().mapPoints(left);
        assertTrue(left[0] > left[2]); // mirrored

        // A second sticker is placed and becomes active, so trash must remove it and leave the
        // cross, taking the count back to 1.
        sets.getChildAt(3).performClick();
        grid.performItemClick(null, 0, 0); // the purple star
        assertNotSame(cross, canvas.getActiveBitmap());
        a.findViewById(R.id.btn_sticker_trash).performClick();
        assertEquals(1, canvas.getStickerOverlayList().size());

        Bitmap saved = save(a);
        // Converts view coordinates to the 600 px save, so the moved centre is checked where the
        // saved file draws it.
        float scale = 600f / canvas.getWidth();
        assertTrue(isRed(saved.getPixel((int) (moved[0] * scale), (int) (moved[1] * scale))));
        // Every fourth pixel in both directions is scanned for the star's purple, strong blue with
        // weak green, to prove the deleted star was not saved.
        for (int y = 0; y < 600; y += 4) {
            for (int x = 0; x < 600; x += 4) {
                int c = saved.getPixel(x, y);
                assertFalse("star at " + x + "," + y, Color.blue(c) > 140 && Color.green(c) < 80);
            }
        }
    }

    @Test
    public void stampWithColourAndTextureIsSaved() throws Exception {
        DecorationActivity a = openDecoration(Color.rgb(128, 128, 128));
        // The doodle tab swaps the set row for stamp sets, with the same layout ids as the sticker
        // tab.
        a.findViewById(R.id.btn_doodle).performClick();
        ViewGroup sets = items(a, R.id.stickers_layout);
        assertEquals(4, sets.getChildCount()); // personal, then the stamp sets 10, 8 and 2
        sets.getChildAt(3).performClick();
        GridView grid = (GridView) a.findViewById(R.id.grip_body_grid);
        grid.performItemClick(null, 0, 0); // the diamond
        // A stamp use is posted like a sticker use, here for set 2, row 0, column 0.
        assertUsageLogged(2, 0, 0);
        DraggableBitmap stamp = a.getDraggable().getActiveBitmap();
        assertTrue(stamp.isDoodle());
        // settle lets the stamp's placement finish before its colour picker is used.
        settle();
        pickRed(a, R.id.doodle_color_picker);
        a.findViewById(R.id.btn_texture_menu_doodle_color).performClick();
        ViewGroup textures = items(a, R.id.texture_listview);
        // The texture row has 15 entries; index 1 must set PAPER on the active stamp.
        assertEquals(15, textures.getChildCount());
        textures.getChildAt(1).performClick(); // paper
        assertEquals(Texture.PAPER, stamp.getDoodleTexture());

        float[] c = centre(stamp);
        Bitmap saved = save(a);
        float scale = 600f / a.getDraggable().getWidth();
        int px = saved.getPixel((int) (c[0] * scale), (int) (c[1] * scale));
        // A texture darkens or lightens the colour, so only red's lead of more than 60 over green
        // and blue is required.
        assertTrue(Integer.toHexString(px), Color.red(px) > Color.green(px) + 60 && Color.red(px) > Color.blue(px) + 60);
    }

    @Test
    public void textAddedStyledEditedAndSaved() throws Exception {
        DecorationActivity a = openDecoration(Color.rgb(128, 128, 128));
        a.findViewById(R.id.btn_text).performClick();
        a.findViewById(R.id.btn_text_add).performClick();
        EditText input = (EditText) a.findViewById(R.id.txt_input);
        // Typing updates the active text overlay at once, as the next assertion shows, without
        // pressing close.
        input.setText("Hi");
        DraggableBitmap text = a.getDraggable().getActiveBitmapText();
        assertEquals("Hi", text.getTextData().text);

        a.findViewById(R.id.btn_font).performClick();
        GridView fonts = (GridView) a.findViewById(R.id.menu_font_grid);
        assertEquals(3, fonts.getAdapter().getCount()); // assets/fonts
        // The Typeface at position 2 is kept so the test can later check the same instance stayed
        // on the text.
        Typeface font = (Typeface) fonts.getAdapter().getItem(2);
        // The item's own view from the adapter is passed so the click carries a real view, not
        // null.
        fonts.performItemClick(fonts.getAdapter().getView(2, null, fonts), 2, 2);
        a.findViewById(R.id.btn_color).performClick();
        GridView colors = (GridView) a.findViewById(R.id.menu_text_color_grid);
        int red = (Integer) colors.getAdapter().getItem(36); // the default red
        colors.performItemClick(colors.getAdapter().getView(36, null, colors), 36, 36);
        // Close ends this editing pass; the text tab is opened again before the text is touched.
        a.findViewById(R.id.btn_close).performClick();

        // edit it again: touch it on the text tab, then edit
        a.findViewById(R.id.btn_text).performClick();
        // Touching the text's mapped centre selects it, which edit needs in order to load the
        // existing text into the input.
        float[] c = centre(text);
        touch(a.getDraggable(), MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(a.getDraggable(), MotionEvent.ACTION_UP, c[0], c[1]);
        a.findViewById(R.id.btn_text_edit).performClick();
        assertEquals("Hi", input.getText().toString());
        input.setText("Hello");
        a.findViewById(R.id.btn_close).performClick();
        // Editing must change the existing overlay, not add one, and must keep the chosen font and
        // colour.
        assertEquals(1, a.getDraggable().getStickerOverlayList().size());
        assertEquals("Hello", text.getTextData().text);
        assertSame(font, text.getTextData().font);
        assertEquals(red, text.getTextData().color);

        // The matrix is copied so postScale does not move the placed text; the result maps the
        // text's bounds into the 600 px save.
        Matrix m = new Matrix(text.getCurrentMatrix());
        float scale = 600f / a.getDraggable().getWidth();
        m.postScale(scale, scale);
        RectF box = new RectF(0, 0, text.mBitmap.getWidth(), text.mBitmap.getHeight());
        m.mapRect(box);
        // intersect clips the box to the image and fails when the text lies wholly outside it, so
        // the pixel loop stays in range.
        assertTrue(box.intersect(0, 0, 600, 600));
        Bitmap saved = save(a);
        int inRed = 0;
        // Counts saved pixels within 40 of the chosen red inside the text's box; more than 100
        // shows the text was drawn in that colour.
        for (int y = (int) box.top; y < box.bottom; y++) {
            for (int x = (int) box.left; x < box.right; x++) {
                if (distance(saved.getPixel(x, y), red) < 40) inRed++;
            }
        }
        assertTrue(inRed > 100);
    }

    @Test
    public void doneSavesOpensResultSharesAndGoesHome() throws Exception {
        DecorationActivity a = openDecoration(Color.rgb(128, 128, 128));
        // hashtags for set 5, as a catalog may carry them
        JsonObject catalog = JsonParser.parseString(StorageHelper.getAllStickerSetJson()).getAsJsonObject();
        for (JsonElement e : catalog.getAsJsonArray("stickers")) {
            JsonObject sticker = e.getAsJsonObject().getAsJsonObject("sticker");
            // Only set 5 gets hashtags, so the hashtag text can only come from the sticker placed
            // below.
            if (sticker.get("id").getAsInt() == 5) sticker.addProperty("hashtags", "#shapes");
        }
        // The edited catalogue goes back through Gson into StickerCollectionDao, the form
        // StorageHelper stores.
        StorageHelper.saveAllStickerSetJson(new Gson().fromJson(catalog, StickerCollectionDao.class));
        // A sticker from set 5 is placed so its hashtags apply to this save.
        items(a, R.id.stickers_layout).getChildAt(3).performClick();
        ((GridView) a.findViewById(R.id.grip_body_grid)).performItemClick(null, 3, 3);
        Bitmap saved = save(a);
        File file = new File(FileManager.getGalleryFolder(), FileManager.getSortedImageNames().get(0));
        assertTrue(file.getName().endsWith(".jpg"));
        assertEquals(600, saved.getWidth());

        // getNextStartedActivityForResult takes the intent save already checked and returns its
        // request code with it.
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, sent.requestCode);
        assertEquals(ResultActivity.class.getName(), sent.intent.getComponent().getClassName());
        // The hashtag text carries a trailing space after each tag.
        assertEquals("#shapes ", sent.intent.getStringExtra("hashtag_str"));
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, sent.intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.result_image)).getDrawable()).getBitmap();
        // The result screen must show the same pixel as the saved JPEG decoded independently.
        assertEquals(saved.getPixel(300, 300), shown.getPixel(300, 300));

        // Share starts a chooser wrapping ACTION_SEND, whose stream is the saved file and whose
        // text repeats the hashtags.
        shadowOf(result).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(file.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("#shapes ", share.getStringExtra(Intent.EXTRA_TEXT));

        // back from the result returns to editing; home ends the decoration
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing());
        shadowOf(result).clickMenuItem(R.id.action_home);
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertTrue(result.isFinishing());
        // RESULT_OK from home, fed back to the decoration, must finish it.
        shadowOf(a).receiveResult(sent.intent, shadowOf(result).getResultCode(), null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPhotoThatRegionDecodingRejectsIsSavedWhole() throws Exception {
        DecorationActivity a = openDecoration(Color.rgb(128, 128, 128));
        // the same photo, red, as a 24-bit BMP: BitmapFactory reads it, region decoding does not
        ByteBuffer bmp = ByteBuffer.allocate(54 + 600 * 600 * 3).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54)
                .putInt(40).putInt(600).putInt(600).putShort((short) 1).putShort((short) 24);
        // BMP stores pixels as blue, green, red, so offset +2 is red; the other bytes stay zero
        // from allocate, giving pure red.
        for (int i = 0; i < 600 * 600; i++) bmp.put(54 + i * 3 + 2, (byte) 255);
        // The original is replaced after the activity opened, so only the save path reads the BMP.
        Files.write(Paths.get(PhotoHelper.getMainPhotoPath()), bmp.array());
        // Shows that region decoding returns null for this file, so the save must fall back to a
        // whole decode.
        assertNull(BitmapDecoder.from(PhotoHelper.getMainPhotoPath()).region(1, 1).decode());
        items(a, R.id.stickers_layout).getChildAt(3).performClick();
        ((GridView) a.findViewById(R.id.grip_body_grid)).performItemClick(null, 3, 3); // an edit: the photo is drawn anew
        // Red at (20, 20) proves the saved photo came from the BMP rather than the grey preview.
        assertTrue(isRed(save(a).getPixel(20, 20)));
    }

    @Test
    public void personalStickerStaysLockedUnpaid() throws Exception {
        DecorationActivity a = openDecoration(Color.rgb(128, 128, 128));
        // Set 0 is the personal set; without a purchase its buy button shows.
        items(a, R.id.stickers_layout).getChildAt(0).performClick();
        View buy = a.findViewById(R.id.personal_btn);
        assertEquals(View.VISIBLE, buy.getVisibility());
        // No billing service is bound in this test, so buying starts nothing and leaves the
        // purchase and the purchased panel unset.
        buy.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(StorageHelper.isPurchased("personal_sticker"));
        assertEquals(View.GONE, a.findViewById(R.id.personal_purchased).getVisibility());
    }

    @Test
    public void paidPersonalStickerAndStampFillSlots() throws Exception {
        // Binding this component name to OwningStore makes the billing connection report
        // personal_sticker as already owned.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), new TestSupport.OwningStore("personal_sticker"));
        DecorationActivity a = openDecoration(Color.rgb(128, 128, 128));
        items(a, R.id.stickers_layout).getChildAt(0).performClick();
        a.findViewById(R.id.personal_btn).performClick(); // restores the owned purchase
        assertTrue(StorageHelper.isPurchased("personal_sticker"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.personal_purchased).getVisibility());

        // sticker slot: pick an image, cut its white background at half transparency
        a.findViewById(R.id.sticker_personal_01).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(103, pick.requestCode);
        assertEquals(PickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A white 200 px image with a 100 px blue square in the middle: white is the background to
        // cut, blue must stay.
        Bitmap picked = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.WHITE);
        new Canvas(picked).drawRect(50, 50, 150, 150, paint(Color.BLUE));
        File pickedFile = new File(FileManager.getCameraFolder(), "picked.png");
        pickedFile.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(pickedFile)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The picker's result carries the file path under pickedImageKey, which starts the cutting
        // screen with request code 104.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("pickedImageKey", pickedFile.getPath()));
        ShadowActivity.IntentForResult cut = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(104, cut.requestCode);
        PersonalStickerBgActivity bg = Robolectric.buildActivity(PersonalStickerBgActivity.class, cut.intent).setup().get();
        ((SeekBar) bg.findViewById(R.id.seekber_threshold)).setProgress(30);
        ((SeekBar) bg.findViewById(R.id.seekber_transparency)).setProgress(50);
        ImageView image = (ImageView) bg.findViewById(R.id.personal_bg_sticker);
        // The image is fitted into the view and centred, so this offset plus 5 touches a white
        // pixel 5 px inside its top-left corner.
        float fit = Math.min(image.getWidth() / 200f, image.getHeight() / 200f);
        touch(image, MotionEvent.ACTION_DOWN, (image.getWidth() - 200 * fit) / 2 + 5, (image.getHeight() - 200 * fit) / 2 + 5);
        // a write that fails keeps the screen, its image, and the transparency for one retry
        File target = new File(cut.intent.getStringExtra("personal_path"));
        // Replacing the target file with a directory of that name makes the write fail.
        assertTrue(target.delete() && new File(target, "x").mkdirs());
        bg.findViewById(R.id.personal_bg_ok).performClick();
        // After the failed write the screen stays open and its image still draws, so OK can be
        // pressed again.
        assertFalse(bg.isFinishing());
        draw(image);
        // Removing the directory lets the second OK write the file.
        assertTrue(new File(target, "x").delete() && target.delete());
        bg.findViewById(R.id.personal_bg_ok).performClick();
        Intent cutData = shadowOf(bg).getResultIntent();
        String path = cutData.getStringExtra("personal_path");
        assertEquals(FileManager.getPersonalStickerFolder(), new File(path).getParent());
        Bitmap cutOut = BitmapFactory.decodeFile(path);
        // The corner was white, so it is fully cleared; the blue centre keeps alpha 127 within 2,
        // about half of 255 for transparency 50.
        assertEquals(0, Color.alpha(cutOut.getPixel(10, 10)));
        assertEquals(127, Color.alpha(cutOut.getPixel(100, 100)), 2);
        shadowOf(a).receiveResult(cut.intent, shadowOf(bg).getResultCode(), cutData);
        Bitmap slot = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.sticker_personal_01)).getDrawable()).getBitmap();
        assertEquals(110, slot.getWidth()); // trimmed to the square and 5 px around it
        // Receiving the cut result also places the new sticker on the canvas.
        assertEquals(1, a.getDraggable().getStickerOverlayList().size());

        // stamp slot: the camera's frame through the threshold step
        a.findViewById(R.id.btn_doodle).performClick();
        items(a, R.id.stickers_layout).getChildAt(0).performClick();
        a.findViewById(R.id.sticker_personal_01).performClick();
        ShadowActivity.IntentForResult stamp = shadowOf(a).getNextStartedActivityForResult();
        // The stamp slot uses request code 108 and the PersonalDoodleActivity screen instead of
        // the picker.
        assertEquals(108, stamp.requestCode);
        PersonalDoodleActivity doodle = Robolectric.buildActivity(PersonalDoodleActivity.class, stamp.intent).setup().get();
        doodle.findViewById(R.id.btn_capture).performClick();
        // Capture is asynchronous; the OK button is looked up until it exists.
        TestSupport.waitFor(() -> doodle.findViewById(R.id.btn_ok) != null);
        SeekBar threshold = (SeekBar) doodle.findViewById(R.id.seekber_threshold);
        // The listener is called directly with fromUser set to true, as a user drag would.
        shadowOf(threshold).getOnSeekBarChangeListener().onProgressChanged(threshold, 225, true); // all but white
        doodle.findViewById(R.id.btn_ok).performClick();
        assertTrue(doodle.isFinishing());
        Intent stampData = shadowOf(doodle).getResultIntent();
        Bitmap stampBmp = BitmapFactory.decodeFile(stampData.getStringExtra("personal_path"));
        // The stamp is saved 256 px wide.
        assertEquals(256, stampBmp.getWidth());
        assertEquals(Color.WHITE, stampBmp.getPixel(5, 5)); // the frame's light background, under 245
        shadowOf(a).receiveResult(stamp.intent, shadowOf(doodle).getResultCode(), stampData);
        // The stamp joins the sticker as a second overlay and becomes the active doodle.
        assertEquals(2, a.getDraggable().getStickerOverlayList().size());
        assertTrue(a.getDraggable().getActiveBitmap().isDoodle());
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.sticker_personal_01)).getDrawable()).getBitmap());
    }

    /** A placed sticker stays drawable when its personal slot is deleted, when another set is opened, and when its cell is full. */
    @Test
    public void placedStickersStayDrawable() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), new TestSupport.OwningStore("personal_sticker"));
        DecorationActivity a = openDecoration(Color.rgb(128, 128, 128));
        Bitmap full = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        full.eraseColor(Color.BLUE);
        // Blue 400 px files fill personal slots (0, 0) and (0, 1) before the personal set is
        // opened.
        FileManager.writeBitmapPNG(FileManager.getPersonalStickerImageName(0, 0, false), full);
        FileManager.writeBitmapPNG(FileManager.getPersonalStickerImageName(0, 1, false), full);
        FileManager.writeBitmapPNG(FileManager.getStickerImageName(5, 2), full); // every cell of set 5 filled
        ViewGroup sets = items(a, R.id.stickers_layout);
        sets.getChildAt(0).performClick();
        a.findViewById(R.id.personal_btn).performClick(); // restores the owned purchase

        a.findViewById(R.id.sticker_personal_01).performClick();
        DraggableBitmap first = a.getDraggable().getActiveBitmap();
        // A long click asks to delete the slot; idling shows the dialog and then runs the deletion
        // after the positive button.
        a.findViewById(R.id.sticker_personal_01).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(FileManager.getPersonalStickerImageName(0, 0, false)).exists());
        // Deleting the slot's file must not recycle the bitmap already placed from it.
        assertFalse(first.mBitmap.isRecycled());

        a.findViewById(R.id.sticker_personal_02).performClick();
        DraggableBitmap second = a.getDraggable().getActiveBitmap();
        // Opening another set must not recycle the bitmap placed from the personal set.
        sets.getChildAt(3).performClick();
        assertFalse(second.mBitmap.isRecycled());
        ((GridView) a.findViewById(R.id.grip_body_grid)).performItemClick(null, 0, 0);
        assertFalse(a.getDraggable().getActiveBitmap().mBitmap.isRecycled());
        // Two personal stickers and one from set 5 remain placed.
        assertEquals(3, a.getDraggable().getStickerOverlayList().size());
    }

    /**
     * Builds a fill Paint of one colour for the drawn test images.
     */
    private static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }
}
