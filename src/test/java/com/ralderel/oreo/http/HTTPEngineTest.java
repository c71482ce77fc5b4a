/*
 * With no TestSupport.Server rule in this test, loadStickers has no server to reach. The test
 * requires the no-connection answer to arrive through onResponse on the main looper, with null
 * data and non-null JSON; any onFailure call fails the test. The fields carry the callback's
 * results back, and waitFor polls answered until the callback has run.
 */
package com.ralderel.oreo.http;

import static org.junit.Assert.*;
import static com.ralderel.oreo.TestSupport.waitFor;

import android.os.Looper;

import com.ralderel.oreo.dao.StickerCollectionDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPEngineTest {

    private StickerCollectionDao answer;
    private String answerJson;
    /**
     * Set last in the callback, after data and JSON are stored, so waitFor returns only once both
     * can be read.
     */
    private boolean answered;

    @Test
    public void withNoServerTheCallerHearsNoConnectionOnTheMainThread() throws Exception {
        HTTPEngine.getInstance().loadStickers(new HTTPEngineListener<StickerCollectionDao>() {
            @Override
            public void onResponse(StickerCollectionDao data, String json) {
                // Fails if the listener is called from a worker thread instead of the main looper.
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
        assertNull(answer);
        assertNotNull(answerJson);
    }
}
