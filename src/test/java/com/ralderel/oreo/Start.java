/*
 * Boots the app under Robolectric the way a device launcher would and prints the home screen's
 * state once it has settled. start() brings up StandInServer on the port from the app's server
 * URL, finds the launcher activity through the package manager and takes it through its lifecycle.
 * It then runs the main looper until the bundled sets are copied, more than six sets are stored
 * and the carousel placeholder is fully transparent, before printing the carousel, set ids and
 * shop badge. shot() renders the decor view to a PNG, and the finally block stops the server even
 * when the wait times out.
 */
package com.ralderel.oreo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import server.StandInServer;

/**
 * The start (not a test: run it with -Dtest=Start): the stand-in server, then the launcher activity
 * as Android starts it; prints what the home screen shows and draws it into target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Annotated as a test only so the Robolectric runner builds the Android environment; the one
     * assertion it can fail is the timeout inside TestSupport.waitFor.
     */
    @Test
    public void start() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            // The launch intent comes from the manifest's launcher entry, and its component names
            // the activity class that gets built, so the start follows whatever the manifest
            // declares.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, so its views
            // are attached and laid out before anything is read.
            Activity home = Robolectric.buildActivity(cls, launch).setup().get();
            System.out.println("Launched " + cls.getName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog can return null when no dialog has been shown; instanceof is false
            // for null, so that case is skipped.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                System.out.println("Progress dialog: " + shadowOf((ProgressDialog) dialog).getMessage());
            }

            // Settled: bundled sets copied, the catalog updated from the server (it adds sets) and the
            // carousel update finished (its placeholder then fades out).
            final View placeholder = home.findViewById(R.id.carousel_placeholder);
            TestSupport.waitFor(() -> {
                // Each poll moves the looper on 50 ms of virtual time so animations such as the
                // placeholder fade advance. waitFor adds a 20 ms real sleep per try and gives up
                // after 500 tries.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                StickerCollectionDao stored = StorageHelper.getAllStickerSetDao();
                // stored can be null before the catalog is first saved, so the null check must
                // come before size().
                return StorageHelper.isStickerPreload() && stored != null && stored.size() > 6 && placeholder.getAlpha() == 0f;
            });

            ViewPager pager = (ViewPager) home.findViewById(R.id.main_carousel);
            StickerCollectionDao stored = StorageHelper.getAllStickerSetDao();
            StringBuilder ids = new StringBuilder();
            // The separator goes only before ids after the first, giving e.g. "3, 7, 9".
            for (int i = 0; i < stored.size(); i++) ids.append(i == 0 ? "" : ", ").append(stored.getStickerAt(i).getId());
            String[] images = new File(FileManager.getCarouselFolder()).list();
            // Sorted so the printed names do not depend on the order the file system lists them
            // in.
            Arrays.sort(images);
            // getCurrentItem is zero-based, so the first page prints as "page 1".
            System.out.println("Carousel: page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount()
                    + ", images " + String.join(", ", images));
            System.out.println("Carousel title: " + ((TextView) home.findViewById(R.id.carousel_title)).getText());
            System.out.println("Stored sticker sets: " + stored.size() + " (ids " + ids + ")");
            System.out.println("Shop badge: " + (home.findViewById(R.id.shop_notice).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + " (" + StorageHelper.getNotifyShop() + " new sets)");

            View root = home.getWindow().getDecorView();
            // Taken after the settle wait, so the picture shows the carousel with its placeholder
            // already faded out.
            shot(root, "target/start.png");
            System.out.println("Screenshot: target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        } finally {
            server.stop();
        }
    }

    /** Draws the window as a frame would: the views' animations read the frame time set here. */
    private static void shot(View root, String path) throws Exception {
        // mAttachInfo and its mDrawingTime are hidden framework fields, reachable only by
        // reflection; the time must be set before draw() for animations to be evaluated at the
        // current moment.
        Field info = View.class.getDeclaredField("mAttachInfo");
        info.setAccessible(true);
        Object attachInfo = info.get(root);
        Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
        time.setAccessible(true);
        time.setLong(attachInfo, SystemClock.uptimeMillis());
        // The bitmap matches the decor view's laid-out size; ARGB_8888 keeps full colour and
        // alpha.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
