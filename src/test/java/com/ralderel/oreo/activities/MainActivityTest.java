/*
 * Exercises the home screen and the carousel updater against the server rule. On start the screen
 * shows a progress dialog while bundled sticker sets are copied in the background, fills a
 * ViewPager with carousel images, and turns a count of new shop items into a badge; the tests poll
 * for each of these with waitFor. Other tests drive UpdateCarousel directly with a server stopped
 * partway, follow the settings rows to their screens, and count restarts until the rating prompt.
 * page reads a carousel page's bitmap through the adapter, returning null while it has none.
 */
package com.ralderel.oreo.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.carousel.UpdateCarousel;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.StorageHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @After
    public void tearDown() throws Exception {
        // the bundled sets are copied in the background: let it end within its own test
        TestSupport.waitFor(() -> {
            // Any progress dialog still showing means the copy has not ended; true is returned
            // only once none is showing.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
            return true;
        });
    }

    @Test
    public void homeCopiesStickersShowsCarouselAndOpensStartMenu() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Right after setup the latest dialog is the progress dialog, still showing while the copy
        // runs.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        final ViewPager pager = (ViewPager) a.findViewById(R.id.main_carousel);
        // Jumping to page 2 without animation lets the adapter build the third page so its image
        // can be checked too.
        pager.setCurrentItem(2, false);
        // The wait needs the copy done, the shop count set and all three pages holding a bitmap,
        // since each of these arrives on its own.
        TestSupport.waitFor(() -> !loading.isShowing() && StorageHelper.getNotifyShop() > 0
                && page(pager, 0) != null && page(pager, 1) != null && page(pager, 2) != null);
        assertTrue(StorageHelper.isStickerPreload());

        StickerCollectionDao stored = StorageHelper.getAllStickerSetDao();
        // Each bundled set id must be in the stored collection and have image files of types 0, 2
        // and 3 that are not empty.
        for (int id : new int[]{2, 5, 6, 7, 8, 10}) {
            assertNotNull(stored.getStickerFromId(id));
            for (int type : new int[]{0, 2, 3}) {
                assertTrue(new File(FileManager.getStickerImageName(id, type)).length() > 0);
            }
        }
        // newest carousel first: 8, 7, 6, each page showing its bundled image
        int[] ids = {R.drawable.carousel_8, R.drawable.carousel_7, R.drawable.carousel_6};
        for (int i = 0; i < 3; i++) {
            // Pixel (2, 2) of the bundled drawable is compared with the same pixel of the page at
            // position i.
            int expected = BitmapFactory.decodeResource(a.getResources(), ids[i]).getPixel(2, 2);
            int shown = page(pager, i).getPixel(2, 2);
            // Shifts 0, 8 and 16 pick the blue, green and red bytes; alpha at shift 24 is left
            // out, and each channel may differ by up to 8 to allow for decoding and scaling.
            for (int shift = 0; shift < 24; shift += 8) {
                assertEquals((expected >> shift) & 0xFF, (shown >> shift) & 0xFF, 8);
            }
        }
        assertEquals("Make a collage of your day", ((TextView) a.findViewById(R.id.carousel_title)).getText().toString());

        View start = a.findViewById(R.id.start_button);
        View setting = a.findViewById(R.id.setting_button);
        View panel = a.findViewById(R.id.image_option_panel);
        assertEquals(View.GONE, panel.getVisibility());
        // The start button opens the image option panel and hides the setting button; back brings
        // the setting button back without finishing the screen, and a second tap on start does the
        // same.
        start.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, setting.getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, setting.getVisibility());
        assertFalse(a.isFinishing());
        start.performClick();
        assertEquals(View.GONE, setting.getVisibility());
        start.performClick();
        assertEquals(View.VISIBLE, setting.getVisibility());
    }

    @Test
    public void withoutServerThePlaceholderFadesOverTheBundledCarousel() throws Exception {
        // Stopping the server first makes every carousel fetch fail, leaving only the bundled
        // images.
        server.stop();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View placeholder = a.findViewById(R.id.carousel_placeholder);
        TestSupport.waitFor(() -> {
            // The main looper is advanced 100 ms per poll so the placeholder's fade can run down
            // to alpha 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return placeholder.getAlpha() == 0f;
        });
        assertNotNull(page((ViewPager) a.findViewById(R.id.main_carousel), 0));
    }

    @Test
    public void carouselUpdateKeepsTheCachedImagesWhenADownloadFailsAndShowsEachAtItsPosition() throws Exception {
        // 8 is not cached yet; 4 and 5 are old carousels that the server no longer lists
        assertTrue(new File(FileManager.getCarouselImageName(8)).delete());
        for (int old : new int[]{4, 5}) {
            // Copies of image 6 give positions 4 and 5 real files, so the later check can see the
            // unlisted one removed.
            Files.copy(new File(FileManager.getCarouselImageName(6)).toPath(), new File(FileManager.getCarouselImageName(old)).toPath());
        }
        Context app = RuntimeEnvironment.getApplication();
        List<ImageView> views = Arrays.asList(new ImageView(app), new ImageView(app), new ImageView(app));
        // A one-element array lets the lambda write the result; null means the updater has not
        // reported yet.
        Boolean[] success = new Boolean[1];
        UpdateCarousel update = new UpdateCarousel(views, new Point(320, 470), 3);

        // the server goes away after the list, before image 8
        shadowOf(Looper.getMainLooper()).idle();
        // The callback receives ok and a title; only ok is kept.
        update.run((ok, title) -> success[0] = ok);
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
        // The server is stopped only once the main looper has pending work, which the sleep loop
        // above waits for.
        server.stop();
        TestSupport.waitFor(() -> success[0] != null);
        // The run reports failure, yet the cached images 7 and 6 are kept.
        assertFalse(success[0]);
        assertTrue(new File(FileManager.getCarouselImageName(7)).exists());
        assertTrue(new File(FileManager.getCarouselImageName(6)).exists());

        // with the server back, 8 is downloaded and each view shows the image of its position
        StandInServer back = TestSupport.startServer();
        // Resetting to null lets the wait below see the second run's result rather than the first.
        success[0] = null;
        update.run((ok, title) -> success[0] = ok);
        TestSupport.waitFor(() -> success[0] != null);
        back.stop();
        assertTrue(success[0]);
        // A successful run removes cached image 4, which the server no longer lists.
        assertFalse(new File(FileManager.getCarouselImageName(4)).exists());
        // View i shows image 8 - i: view 0 holds 8, view 1 holds 7 and view 2 holds 6, each
        // compared pixel for pixel with its file.
        for (int i = 2; i >= 0; i--) {
            Bitmap shown = ((BitmapDrawable) views.get(i).getDrawable()).getBitmap();
            assertNotNull(shown);
            assertTrue(shown.sameAs(BitmapFactory.decodeFile(FileManager.getCarouselImageName(8 - i))));
        }
    }

    @Test
    public void shopBadgeFollowsTheStoredCount() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View badge = a.findViewById(R.id.shop_notice);
        // The badge starts hidden until the catalog update stores a count.
        assertEquals(View.GONE, badge.getVisibility());
        // the server adds a sticker set and a stamp set
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(2, StorageHelper.getNotifyShop());
        // Opening the start panel hides the badge, and closing it shows the badge again, since the
        // stored count is still 2.
        a.findViewById(R.id.start_button).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        a.findViewById(R.id.start_button).performClick();
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void settingButtonOpensSettingsWhoseRowsOpenTheirScreens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.setting_button).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Each row starts its screen with startActivity, which the shadow captures in turn; the up
        // button then finishes settings.
        s.findViewById(R.id.setting_manage_stickers).performClick();
        assertEquals(StickerManageActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.setting_register_email).performClick();
        assertEquals(EmailRegisterActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        shadowOf(s).clickMenuItem(android.R.id.home);
        assertTrue(s.isFinishing());
    }

    @Test
    public void ratingPromptAfterTenStartsUntilRated() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup is the first start and these 8 restarts make nine, so the next restart is the
        // tenth and shows the prompt.
        startsWithoutPrompt(c, 8);
        AlertDialog later = restartAndGetPrompt(c);
        // The negative button puts the prompt off without rating.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a prompt counts again from zero
        startsWithoutPrompt(c, 9);
        restartAndGetPrompt(c).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the app's own store page as a view intent.
        Intent store = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ralderel.oreo", store.getDataString());
        // Twelve starts after rating, more than the ten that prompted before, bring no further
        // prompt.
        startsWithoutPrompt(c, 12);
    }

    private static void startsWithoutPrompt(ActivityController<MainActivity> c, int starts) {
        for (int i = 0; i < starts; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            c.pause().stop().restart().resume();
            // The same latest dialog after the restart means the restart created no new dialog.
            assertSame(before, ShadowDialog.getLatestDialog());
        }
    }

    private static AlertDialog restartAndGetPrompt(ActivityController<MainActivity> c) {
        c.pause().stop().restart().resume();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The title check ties the dialog to the rating prompt rather than some other alert.
        assertEquals(c.get().getString(R.string.rating_title), shadowOf(d).getTitle().toString());
        return d;
    }

    private static Bitmap page(ViewPager pager, int i) {
        // instantiateItem asks the adapter for page i's ImageView; a null drawable or bitmap means
        // its image has not arrived yet.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) pager.getAdapter().instantiateItem(pager, i)).getDrawable();
        return d == null ? null : d.getBitmap();
    }
}
