/*
 * Robolectric tests for the sticker management screen, run with the TestSupport.Server rule
 * active. They reach the screen from the home screen through settings, or build it directly, and
 * read its two DragSortListView tabs from the activity's fragments. They then reorder or delete
 * sets and check the list of set ids that StorageHelper holds after leaving with back. The ids in
 * the expected strings show how sets that are not downloaded, the sticker tab and the stamp tab
 * are merged when the order is saved.
 */
package com.ralderel.oreo.activities;

import static com.ralderel.oreo.activities.ShopActivityTest.home;
import static com.ralderel.oreo.activities.ShopActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;
import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.StorageHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerManageActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The settings screen, opened by the home screen's setting button. */
    static SettingActivity settings() throws InterruptedException {
        MainActivity main = home();
        main.findViewById(R.id.setting_button).performClick();
        // The click only records the intent it started; the settings screen is then built from
        // that same intent, so it gets the same extras as a real launch.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Picks the tab whose fragment argument "is_doodle_tab" equals stamps: true gives the stamp
     * tab, false the sticker tab, and null comes back when no fragment matches.
     */
    private static DragSortListView list(StickerManageActivity a, boolean stamps) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getArguments().getBoolean("is_doodle_tab") == stamps) return (DragSortListView) f.getView();
        return null;
    }

    /**
     * Rows are built fresh with getView(i, null, list), so the result follows the adapter's
     * current order; each title ends with ';', giving "A;B;" for two rows and "" for none.
     */
    private static String titles(DragSortListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getInputAdapter().getCount(); i++)
            b.append(text(list.getInputAdapter().getView(i, null, list), R.id.sticker_title)).append(';');
        return b.toString();
    }

    @Test
    public void reorderingAndDeletingDownloadedSetsIsSavedOnLeaving() throws Exception {
        SettingActivity settings = settings();
        settings.findViewById(R.id.setting_manage_stickers).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(StickerManageActivity.class.getName(), intent.getComponent().getClassName());
        StickerManageActivity manage = Robolectric.buildActivity(StickerManageActivity.class, intent).setup().get();

        // only downloaded sets, in stored order: the server's new 11 and 12 are not there
        DragSortListView stickers = list(manage, false), stamps = list(manage, true);
        assertEquals("Happy Days;Blossom;Classic;", titles(stickers));
        assertEquals("Nature Doodle;Wishful;City Doodle;", titles(stamps));

        // Moving index 0 to index 2 sends Happy Days from first to last, which shifts Blossom and
        // Classic up by one.
        stickers.moveItem(0, 2);
        assertEquals("Blossom;Classic;Happy Days;", titles(stickers));

        // Row 1 of the stamp tab is Wishful; the looper must idle before the confirmation dialog
        // can be read.
        stamps.getInputAdapter().getView(1, null, stamps).findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(manage.getString(R.string.dialog_delete_sticker_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nature Doodle;City Doodle;", titles(stamps));
        // Set 8 is Wishful, the set just deleted, so its files must be gone.
        assertFalse(FileManager.isStickerLoaded(8, 2));

        // Leaving is what saves the order: the stored ids are only checked after this.
        manage.onBackPressed();
        assertTrue(manage.isFinishing());
        // sets not downloaded keep their place in front, then the sticker tab's order, then the stamps'
        assertEquals("12 11 8 6 5 7 10 2 ", storedIds());
    }

    /**
     * Lists the stored set ids in stored order, each followed by a space, matching the expected
     * strings above.
     */
    private static String storedIds() {
        StickerCollectionDao stored = StorageHelper.getAllStickerSetDao();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < stored.size(); i++) ids.append(stored.getStickerAt(i).getId()).append(' ');
        return ids.toString();
    }

    @Test
    public void theOrderIsSavedAfterTheScreenIsRecreated() throws Exception {
        // The home screen is opened first, and the manage screen is then built with no intent at
        // all.
        ShopActivityTest.home();
        ActivityController<StickerManageActivity> controller = Robolectric.buildActivity(StickerManageActivity.class).setup();
        // recreate destroys the activity and builds a new one, so the move below acts on the
        // rebuilt instance's list.
        controller.recreate();
        list(controller.get(), false).moveItem(0, 2);
        controller.get().onBackPressed();
        // With nothing deleted, 8 keeps its place in the stamp tab between 10 and 2, and the moved
        // sticker order 6 5 7 follows 12 and 11.
        assertEquals("12 11 6 5 7 10 8 2 ", storedIds());
    }
}
