package com.ralderel.oreo.http;

import static org.junit.Assert.*;
import static com.ralderel.oreo.TestSupport.waitFor;

import android.os.Looper;

import com.google.gson.Gson;
import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.helper.StorageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HTTPEngineTest {

    private StandInServer server;
    private StickerCollectionDao answer;
    private String answerJson;
    private boolean answered;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private void loadStickers() throws InterruptedException {
        HTTPEngine.getInstance().loadStickers(new HTTPEngineListener<StickerCollectionDao>() {
            @Override
            public void onResponse(StickerCollectionDao data, String json) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                answer = data;
                answerJson = json;
                answered = true;
            }

            @Override
            public void onFailure(StickerCollectionDao data, String json) {
                fail(json);
            }
        });
        waitFor(() -> answered);
    }

    @Test
    public void loadStickersMergesTheNewSetsAndRaisesTheShopBadge() throws Exception {
        // the six bundled sets, as MainActivity stores them at first start
        StorageHelper.saveAllStickerSetJson(new Gson().fromJson("{\"stickers\":[{\"sticker\":{\"id\":10}},"
                + "{\"sticker\":{\"id\":8}},{\"sticker\":{\"id\":7}},{\"sticker\":{\"id\":6}},{\"sticker\":{\"id\":5}},"
                + "{\"sticker\":{\"id\":2}}]}", StickerCollectionDao.class));
        assertEquals(0, StorageHelper.getNotifyShop());

        loadStickers();
        assertTrue(answer.isSuccess());
        StorageHelper.updateStickerFromServer(answer, false);

        StickerCollectionDao stored = StorageHelper.getAllStickerSetDao();
        assertEquals(8, stored.size());
        assertEquals("Party Time", stored.getStickerFromId(11).getStickerName());
        assertEquals("stamp_set_12", stored.getStickerFromId(12).getPurchaseId());
        assertTrue(stored.getStickerFromId(11).getBigImageUrl().startsWith(RuntimeEnvironment.getApplication().getString(R.string.server_url) + "images/"));
        assertEquals(1, StorageHelper.getNotifyShopSticker());
        assertEquals(1, StorageHelper.getNotifyShopStamp());
    }

    @Test
    public void withTheServerStoppedTheCallerHearsNoConnection() throws Exception {
        server.stop();
        server = null;
        loadStickers();
        assertNull(answer);
        assertNotNull(answerJson);
    }
}
