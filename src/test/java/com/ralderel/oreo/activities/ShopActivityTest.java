/*
 * Checks the shop screen against the server rule, whose catalog adds sticker set 11 and stamp set
 * 12. home and shop are shared with the detail tests: home waits for the home screen's new-item
 * count of 2, and shop taps the shop button, builds ShopActivity from the captured for-result
 * intent and waits for both lists to fill. list, row and text find a tab's ListView, build one row
 * and read a TextView from it. The tests check row order, prices and badges, that the tab badges
 * and the stored count clear as tabs are seen, and that closed screens and adapters leave the
 * EventBus.
 */
package com.ralderel.oreo.activities;

import static com.ralderel.oreo.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.helper.StorageHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The home screen after its catalog update (the server adds sets 11 and 12). */
    static MainActivity home() throws InterruptedException {
        MainActivity main = TestSupport.home();
        // Waiting for a count of 2 makes sure the catalog update has finished before the shop is
        // opened.
        waitFor(() -> StorageHelper.getNotifyShop() == 2);
        return main;
    }

    /** The shop, opened by the home screen's shop button, its lists filled. */
    static ShopActivity shop(MainActivity main, ShadowActivity.IntentForResult[] started) throws InterruptedException {
        main.findViewById(R.id.shop_button).performClick();
        // Captured for result so a test can later hand the shop's result back to the home screen
        // with the same intent.
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ShopActivity.class.getName(), started[0].intent.getComponent().getClassName());
        final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, started[0].intent).setup().get();
        // Each list holds four rows once filled: the new set and three stored ones.
        waitFor(() -> list(shop, false).getAdapter().getCount() == 4 && list(shop, true).getAdapter().getCount() == 4);
        return shop;
    }

    static ListView list(ShopActivity shop, boolean stamps) {
        for (Fragment f : shop.getSupportFragmentManager().getFragments())
            if (f.getArguments().getBoolean("is_doodle_tab") == stamps) return (ListView) f.getView();
        return null;
    }

    static View row(ShopActivity shop, boolean stamps, int i) {
        ListView list = list(shop, stamps);
        // getView with no view to reuse builds a fresh row from the adapter's data rather than
        // reading a row on screen.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void shopListsTheUpdatedCatalogBadgesTheNewSetsAndLeavingClearsTheBadges() throws Exception {
        MainActivity main = home();
        assertEquals(View.VISIBLE, main.findViewById(R.id.shop_notice).getVisibility());
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ShopActivity shop = shop(main, started);

        // new sets first, then the downloaded ones in stored order
        String[] stickers = {"Party Time", "Happy Days", "Blossom", "Classic"};
        String[] stamps = {"Hand Lettering", "Nature Doodle", "Wishful", "City Doodle"};
        for (int i = 0; i < 4; i++) {
            assertEquals(stickers[i], text(row(shop, false, i), R.id.sticker_title));
            assertEquals(stamps[i], text(row(shop, true, i), R.id.sticker_title));
        }
        View free = row(shop, false, 0);
        // Only the new free set's row is checked for a visible badge.
        assertEquals(View.VISIBLE, free.findViewById(R.id.badge).getVisibility());
        // The new paid stamp set shows its price, while a stored sticker set shows the downloaded
        // label.
        assertEquals("$0.99", text(row(shop, true, 0), R.id.sticker_price));
        assertEquals(shop.getString(R.string.txt_downloaded), text(row(shop, false, 1), R.id.sticker_price));

        // the open sticker tab is seen; the stamp tab keeps its badge until opened
        assertEquals(View.GONE, shop.findViewById(R.id.tab_sticker_noti).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.tab_stamp_noti).getVisibility());
        shop.findViewById(R.id.tab_stamp).performClick();
        assertEquals(View.GONE, shop.findViewById(R.id.tab_stamp_noti).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.tab_stamp_select).getVisibility());
        // Opening the stamp tab clears the last badge, and the stored count drops to 0.
        assertEquals(0, StorageHelper.getNotifyShop());

        shop.onBackPressed();
        assertTrue(shop.isFinishing());
        // The shop's cancelled result is handed to the home screen, which then hides its badge for
        // the count of 0.
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(View.GONE, main.findViewById(R.id.shop_notice).getVisibility());
    }

    @Test
    public void closedHomeShopAndShopListsLeaveTheEventBus() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the bundled copy and the catalog update before building the shop, which here
        // starts without an intent.
        waitFor(() -> StorageHelper.isStickerPreload() && StorageHelper.getNotifyShop() == 2);
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        waitFor(() -> list(shop.get(), false).getAdapter().getCount() == 4);
        // The adapters are kept before destroy so they can still be checked after their lists are
        // gone.
        Object stickers = list(shop.get(), false).getAdapter();
        Object stamps = list(shop.get(), true).getAdapter();
        main.pause().stop().destroy();
        shop.pause().stop().destroy();
        // Each of the four objects must have left the default bus after destroy.
        for (Object subscriber : new Object[]{main.get(), shop.get(), stickers, stamps})
            assertFalse(EventBus.getDefault().isRegistered(subscriber));
    }
}
