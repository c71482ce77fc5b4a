package com.ralderel.oreo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import com.ralderel.oreo.activities.MainActivity;
import com.ralderel.oreo.helper.StorageHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Shared by the tests: the stand-in server on the app's own setting, and waiting for callbacks. */
public final class TestSupport {

    /** Starts the stand-in server on the port that R.string.server_url names. */
    public static StandInServer startServer() throws Exception {
        return StandInServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
    }

    /** Waits for background threads, running the main looper, where the callbacks arrive. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The home screen, once it has copied the bundled sticker sets (so no copy runs on into the next test). */
    public static MainActivity home() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(StorageHelper::isStickerPreload);
        return home;
    }

    /** The stand-in server for each test of a class that holds this as a @Rule. */
    public static class Server extends ExternalResource {
        private StandInServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            stop();
        }

        public void stop() {
            if (server != null) server.stop();
            server = null;
        }
    }

    /** The store, as a test alone hands it in: it answers that these products are owned. */
    public static class OwningStore extends IInAppBillingService.Stub {
        private final String[] owned;

        public OwningStore(String... owned) {
            this.owned = owned;
        }

        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) { return null; }
        public Bundle getPurchases(int v, String pkg, String type, String token) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(owned)));
            return answer;
        }
    }
}
