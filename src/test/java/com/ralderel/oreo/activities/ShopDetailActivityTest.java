/*
 * Follows a shop row into its detail screen, using the shop helpers and the server rule. open taps
 * a list row, builds ShopDetailActivity from the intent the shop started for result, and waits for
 * the download button; latestAlert returns the latest dialog only if it is a showing AlertDialog.
 * One test downloads free set 11 through its confirm and success dialogs and checks the files on
 * disk and the shop row. Another checks a paid stamp set with and without a store service that
 * owns it, and a set that came with the app; the last points DownloadImageUtil at a local server
 * that breaks off partway through the body.
 */
package com.ralderel.oreo.activities;

import static com.ralderel.oreo.TestSupport.waitFor;
import static com.ralderel.oreo.activities.ShopActivityTest.home;
import static com.ralderel.oreo.activities.ShopActivityTest.list;
import static com.ralderel.oreo.activities.ShopActivityTest.row;
import static com.ralderel.oreo.activities.ShopActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.util.DownloadImageUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopDetailActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** Taps row i of a shop list; the detail it opens, its download button shown. */
    private static ShopDetailActivity open(ShopActivity shop, boolean stamps, int i, ShadowActivity.IntentForResult[] started) throws InterruptedException {
        ListView list = list(shop, stamps);
        // performItemClick fires the list's item listener with a freshly built row for position i
        // and id 0.
        list.performItemClick(row(shop, stamps, i), i, 0);
        started[0] = shadowOf(shop).getNextStartedActivityForResult();
        final ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, started[0].intent).setup().get();
        // The button becomes visible only after the detail loads, so the test polls for it.
        waitFor(() -> detail.findViewById(R.id.btn_download).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null means no alert is showing, which lets a test assert that a tap raised none.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    @Test
    public void aFreeSetDownloadsFromTheServerAndBecomesUsableInTheStickerMenu() throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ShopActivity shop = ShopActivityTest.shop(home(), started);
        final ShopDetailActivity detail = open(shop, false, 0, started);
        // Row 0 of the sticker list carries set 11 in its extras, and none of its big image is on
        // disk yet.
        assertEquals(11, started[0].intent.getIntExtra(ShopDetailActivity.EXTRA_STICKER_ID, -1));
        assertFalse(FileManager.isStickerLoaded(11, 2));

        // the preview comes from the server
        final ImageView preview = (ImageView) detail.findViewById(R.id.img_preview);
        // The preview arrives from the server later, so the test waits for a drawable holding a
        // bitmap.
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) preview.getDrawable()).getBitmap() != null);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(DrawHelper.getInstance(detail).getScreenWidth(), shown.getWidth()); // the wider sheet shrunk to the screen
        // A fixed pixel value at one eighth of the width and one sixth of the height ties the
        // shown image to the served sheet.
        assertEquals(0xFF4DB6AC, shown.getPixel(shown.getWidth() / 8, shown.getHeight() / 6));
        assertEquals("Party Time", text(detail.getWindow().getDecorView(), R.id.sticker_title));

        detail.findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first alert asks to confirm the download; its positive button starts it.
        assertEquals(detail.getString(R.string.dialog_download_msg), shadowOf(latestAlert()).getMessage().toString());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success alert appears only after the download, so the test polls until it is showing
        // with the success message.
        waitFor(() -> latestAlert() != null
                && detail.getString(R.string.dialog_download_sticker_success).equals(shadowOf(latestAlert()).getMessage().toString()));
        // Confirming the success alert finishes the screen with RESULT_OK.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // the sticker menu lists a set whose cover and big sheet (column x row cells of 256) are on disk
        assertTrue(FileManager.isStickerLoaded(11, 0));
        Bitmap big = BitmapFactory.decodeFile(FileManager.getStickerImageName(11, 2));
        // Four columns and three rows of 256-pixel cells give a 1024 by 768 sheet.
        assertEquals(4 * 256, big.getWidth());
        assertEquals(3 * 256, big.getHeight());

        // back in the shop, the row shows it
        assertEquals("", text(list(shop, false).getChildAt(0), R.id.sticker_price));
        // Delivering RESULT_OK to the shop makes it redraw row 0 as downloaded.
        shadowOf(shop).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shop.getString(R.string.txt_downloaded), text(list(shop, false).getChildAt(0), R.id.sticker_price));
    }

    @Test
    public void aPaidSetStartsNoPurchaseUnpaidAndOffersRedownloadOnceOwnedAndADownloadedSetIsDone() throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ShopActivity shop = ShopActivityTest.shop(home(), started);

        ShopDetailActivity paid = open(shop, true, 0, started);
        Button buy = (Button) paid.findViewById(R.id.btn_download);
        // The button text is the purchase label followed by a space and the catalog price.
        assertEquals(paid.getString(R.string.txt_purchase_with_price) + " $0.99", buy.getText().toString());
        // Clearing earlier started activities makes the null check below see only what the buy tap
        // started.
        shadowOf(paid).clearNextStartedActivities();
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no billing service bound, the tap starts nothing, shows no alert and records no
        // purchase or file.
        assertNull(shadowOf(paid).getNextStartedActivity());
        assertNull(latestAlert());
        assertFalse(StorageHelper.isPurchased("stamp_set_12"));
        assertFalse(FileManager.isStickerLoaded(12, 2));

        // Binding the billing intent to OwningStore makes the store report stamp_set_12 as owned
        // to screens created from now on.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Store"), new TestSupport.OwningStore("stamp_set_12"));
        // A new detail built from the same intent learns of the ownership during setup and offers
        // a redownload.
        ShopDetailActivity owned = Robolectric.buildActivity(ShopDetailActivity.class, started[0].intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(owned.getString(R.string.txt_redownload), ((Button) owned.findViewById(R.id.btn_download)).getText().toString());

        // set 10 came with the app
        Button done = (Button) open(shop, true, 1, started).findViewById(R.id.btn_download);
        assertEquals(10, started[0].intent.getIntExtra(ShopDetailActivity.EXTRA_STICKER_ID, -1));
        assertEquals(shop.getString(R.string.txt_downloaded), done.getText().toString());
        assertFalse(done.isEnabled());
    }

    @Test
    public void aDownloadCutOffPartwayLeavesNoFileThatWouldPassForDone() throws Exception {
        // a server that sends the start of an image and hangs up
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", ex -> {
            // A length of 0 sends the body chunked with no declared length, so only the broken
            // exchange ends it early.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            ex.getResponseBody().flush();
            // Throwing after the flush breaks off the exchange with only these bytes sent.
            throw new IOException("hung up");
        });
        cut.start();
        String url = "http://localhost:" + cut.getAddress().getPort() + "/cover.png";
        String destination = FileManager.getStickerImageName(11, 0);
        boolean[] failed = new boolean[1];
        // The save targets set 11's cover path; only the fail callback matters here.
        DownloadImageUtil.loadFromDiskOrUrlAndSave(11, url, destination, new DownloadImageUtil.OnLoadFromDiskOrUrlListener() {
            public void onSuccess(String imagePath) { }
            public void onFail() { failed[0] = true; }
        });
        // onFail is polled for, since the load reports its result later.
        waitFor(() -> failed[0]);
        cut.stop(0);
        // After the failure no file may be left at the destination, not even the partial bytes.
        assertFalse(new File(destination).exists());
    }
}
