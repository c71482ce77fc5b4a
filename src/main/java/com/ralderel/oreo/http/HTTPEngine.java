package com.ralderel.oreo.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.ralderel.oreo.R;
import com.ralderel.oreo.dao.BaseDao;
import com.ralderel.oreo.dao.CarouselCollectionDao;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Talks to the server named by R.string.server_url. Every callback runs on the main thread:
 * onResponse(dao, json) for a parsed 2xx answer, onFailure(dao or null, body) for an error answer,
 * and onResponse(null, message) when the server cannot be reached.
 */
public class HTTPEngine {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Error code given to HTTPRequestListener when no answer came at all.
     */
    public static final int NO_CONNECTION = 0;

    private static String serverUrl;
    private static HTTPEngine instance;

    private OkHttpClient client = new OkHttpClient();
    private Gson gson = new Gson();

    /**
     * Called once from MainApplication, before any request.
     */
    public static void init(Context context) {
        serverUrl = context.getString(R.string.server_url);
    }

    public static HTTPEngine getInstance() {
        if (instance == null) {
            instance = new HTTPEngine();
        }
        return instance;
    }

    public void loadCarousel(HTTPEngineListener<CarouselCollectionDao> listener) {
        requestDao("carousels.json", null, CarouselCollectionDao.class, listener);
    }

    public void loadStickers(HTTPEngineListener<StickerCollectionDao> listener) {
        requestDao("stickers.json", null, StickerCollectionDao.class, listener);
    }

    /**
     * Posts one use of the sticker at row and column of a set; the listener may be null.
     */
    public void logStickerUsage(int stickerId, int row, int column, HTTPEngineListener<BaseDao> listener) {
        String json = "{\"sticker_usage\":{\"sticker_id\":" + stickerId + ",\"row\":" + row + ",\"column\":" + column + "}}";
        requestDao("sticker_usages.json", json, BaseDao.class, listener);
    }

    /**
     * Posts the JSON to a path on the server and waits for the answer; for callers off the main
     * thread (the user tasks).
     */
    public Response post(String path, JSONObject json) throws IOException {
        return client.newCall(new Request.Builder().url(serverUrl + path)
                .post(RequestBody.create(JSON, json.toString())).build()).execute();
    }

    private <T extends BaseDao> void requestDao(String path, String postJson, final Class<T> type, final HTTPEngineListener<T> listener) {
        HTTPRequestData data = new HTTPRequestData();
        data.url = serverUrl + path;
        data.postJson = postJson;
        request(data, new HTTPRequestListener() {
            @Override
            public void onMessageReceived(String message) {
                if (listener == null) return;
                T dao = parse(message, type);
                if (dao != null) {
                    dao.setSuccess(true);
                    listener.onResponse(dao, message);
                } else {
                    listener.onFailure(null, message);
                }
            }

            @Override
            public void onMessageError(int errorCode, String errorMessage) {
                if (listener == null) return;
                if (errorCode == NO_CONNECTION) {
                    listener.onResponse(null, errorMessage);
                    return;
                }
                T dao = parse(errorMessage, type);
                if (dao != null) {
                    dao.setSuccess(false);
                    dao.setReason("HTTP " + errorCode);
                }
                listener.onFailure(dao, errorMessage);
            }
        });
    }

    /**
     * Null when the text is empty or not the expected JSON.
     */
    private <T> T parse(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Raw layer: GET the url, or POST postJson when set, and answer on the main thread with the
     * body of a 2xx answer, or the status and body of another, or NO_CONNECTION and the message.
     */
    private void request(HTTPRequestData data, final HTTPRequestListener listener) {
        Request.Builder builder = new Request.Builder().url(data.url);
        if (data.postJson != null) {
            builder.post(RequestBody.create(JSON, data.postJson));
        }
        data.call = client.newCall(builder.build());
        data.call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                deliver(listener, NO_CONNECTION, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Response response) {
                try {
                    deliver(listener, response.isSuccessful() ? -1 : response.code(), response.body().string());
                } catch (IOException e) {
                    deliver(listener, NO_CONNECTION, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * errorCode -1 means success.
     */
    private void deliver(final HTTPRequestListener listener, final int errorCode, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errorCode == -1) {
                    listener.onMessageReceived(message);
                } else {
                    listener.onMessageError(errorCode, message);
                }
            }
        });
    }

}
