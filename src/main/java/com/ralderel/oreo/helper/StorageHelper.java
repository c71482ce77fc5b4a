/*
 * Stores app settings and the sticker catalog in one private SharedPreferences file, with typed
 * getters that return 0, false or an empty string for missing keys. The sticker catalog is kept as
 * one Gson JSON string. updateStickerFromServer merges a server copy into it, refreshes changed
 * images, prunes entries and posts an EventBus event. init must run first, since every accessor
 * uses the preferences it opens.
 */
package com.ralderel.oreo.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.dao.StickerDao;
import com.ralderel.oreo.dao._StickerDao;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.util.DownloadImageUtil;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {
    private static Context mContext;
    private static File cacheDir;
    private static List<String> cacheList;
    private static SharedPreferences pref;
    /**
     * All keys below live in this one preferences file; the photo path and carousel keys get a
     * numeric suffix.
     */
    private static final String PREF_NAME = "lumis";
    public static final int PHOTO_PATH_TYPE_MAIN = 1000;
    public static final int PHOTO_PATH_TYPE_CAMERA = 1001;
    private static final String KEY_PHOTO_PATH_TYPE = "photo_path_type_";
    private static final String KEY_CAROUSEL_ID = "carousel_id_";
    private static final String KEY_STICKER_PRELOAD = "sticker_preload_v2";
    private static final String KEY_STICKER_SET_JSON = "sticker_set_json";
    private static final String KEY_NOTIFY_STAMP = "notify_stamp";
    private static final String KEY_NOTIFY_STICKER = "notify_sticker";

    /**
     * Also copies the names of files already in the cache directory into cacheList, which the
     * bitmap helpers near the end check and update.
     */
    public static void init(Context context) {
        mContext = context;
        cacheDir = mContext.getCacheDir();
        File[] files = cacheDir.listFiles();
        cacheList = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            cacheList.add(files[i].getName());
        }
        pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

    }

    public static void savePhotoPath(int photoPathType, String pathValue) {
        // Each path type has its own key; for example, type 1000 uses photo_path_type_1000.
        setString(KEY_PHOTO_PATH_TYPE + photoPathType, pathValue);
    }

    public static String getPhotoPath(int photoPathType) {
        return getString(KEY_PHOTO_PATH_TYPE + photoPathType);
    }

    public static String getAllStickerSetJson() {
        return getString(KEY_STICKER_SET_JSON);
    }

    public static StickerCollectionDao getAllStickerSetDao() {
        // Parses the stored catalog JSON on every call, so each call returns a new object.
        return new Gson().fromJson(getString(KEY_STICKER_SET_JSON), StickerCollectionDao.class);
    }

    /**
     * Each server sticker that equals a stored entry is merged into it in place, and unmatched
     * server stickers become new entries. Any exception inside ends the method with nothing saved
     * and no event posted.
     */
    public static void updateStickerFromServer(StickerCollectionDao data, boolean memorizeUpdate) {
        try {
            List<_StickerDao> list = getAllStickerSetDao().getStickers();
            List<_StickerDao> updatedList = new ArrayList<>();

            int newStickerCnt = 0, newStampCnt = 0;
            int oldCnt = 0;
            boolean oldListUpdates[] = new boolean[list.size()];
            for(int i = 0; i < data.size(); i++) {
                StickerDao dataDao = data.getStickerAt(i);
                // Matching uses indexOf, so it relies on _StickerDao equality.
                int oldDataPos = list.indexOf(new _StickerDao(dataDao));
                if(oldDataPos >= 0) { // Old data
                    // Marks this stored entry as still listed by the server, which keeps it out of
                    // the pruning pass below.
                    oldListUpdates[oldDataPos] = true;
                    StickerDao oldDataDao = list.get(oldDataPos).getSticker();
                    oldCnt++;

                    if(memorizeUpdate) {
                        if (dataDao.getMillisUpdatedAt() > oldDataDao.getMillisUpdatedAt()) {
                            long newestUpdateTime = dataDao.getMillisUpdatedAt();
                            // Only with memorizeUpdate and a newer server time: the cover is
                            // fetched again if its stored time is older, and the big image only if
                            // it is already on disk and older.
                            if (oldDataDao.getCoverUpdateAt() < newestUpdateTime) {
                                Log.w("fah", "update cover " + dataDao.getId());
                                DownloadImageUtil.updateStickerImage(dataDao.getId(), FileManager.STICKER_IMAGE_TYPE_COVER, dataDao.getCoverImageUrl(), dataDao.getUpdatedAt(), null);
                            }
                            if (FileManager.isStickerLoaded(oldDataDao.getId(), FileManager.STICKER_IMAGE_TYPE_BIG)
                                    && oldDataDao.getBigUpdateAt() < newestUpdateTime) {
                                Log.w("fah", "update big " + dataDao.getId());
                                DownloadImageUtil.updateStickerImage(dataDao.getId(), FileManager.STICKER_IMAGE_TYPE_BIG, dataDao.getBigImageUrl(), dataDao.getUpdatedAt(), null);
                            }
                        }
                    }
                    // The stored entry is replaced by the result of merging the stored and server
                    // data in VariableHelper.
                    list.set(oldDataPos, VariableHelper.getUpdatedStickerDao(oldDataDao, dataDao));
                } else {
                    // set update time to the newest so no need for file check
                    long newestUpdateTime = dataDao.getMillisUpdatedAt();
                    dataDao.setCoverUpdateAt(newestUpdateTime);
                    dataDao.setSmallUpdateAt(newestUpdateTime);
                    dataDao.setBigUpdateAt(newestUpdateTime);
                    updatedList.add(new _StickerDao(dataDao)); // Add new item to updatedList
                    // These counts feed the shop badges; doodles count as stamps and everything
                    // else as stickers.
                    if(dataDao.isDoodle()) newStampCnt++;
                    else newStickerCnt++;
                }
            }

            Log.w("fah", "old " + oldCnt + " from " + list.size());
            // Only stored entries the server no longer lists are pruned, and only when their big
            // image is not on disk; entries whose big image was downloaded are kept.
            if(oldCnt < list.size()) { // There are olds not updated / removed from sticker pool
                // Iterate backwards so removals don't shift the indices still to be checked
                for(int i = oldListUpdates.length - 1; i >= 0; i--) {
                    if(!oldListUpdates[i])
                        Log.w("fah", "" + FileManager.getStickerImageNameIfFileExist(list.get(i).getSticker().getId(), FileManager.STICKER_IMAGE_TYPE_BIG));

                    if(!oldListUpdates[i] && !FileManager.isStickerLoaded(list.get(i).getSticker().getId(), FileManager.STICKER_IMAGE_TYPE_BIG)) { // Old exist but not in sticker pool
                        Log.w("fah", "remove " + list.get(i).getSticker().getStickerName());
                        FileManager.removeAllStickerSetImagesInDisk(list.get(i).getSticker().getId());
                        list.remove(i);
                    }
                }
            }

            // New entries come first in the saved list, followed by the surviving stored entries
            // in their old order.
            updatedList.addAll(list);
            // A badge count is replaced, not added to, and only when it is 0 or there are new
            // items: a stored 3 with 0 new stays 3, while a stored 3 with 2 new becomes 2.
            if(getNotifyShopSticker() == 0 || newStickerCnt > 0) setNotifyShopSticker(newStickerCnt);
            if(getNotifyShopStamp() == 0 || newStampCnt > 0) setNotifyShopStamp(newStampCnt);

            saveAllStickerSetJson(new StickerCollectionDao(updatedList));
            // Posted after saving, so listeners that read the catalog again see the merged data.
            EventBus.getDefault().post(new Integer(VariableHelper.EVENTBUS_UPDATE_STICKER_DATA));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveAllStickerSetJson(StickerCollectionDao data) {
        String jsonValue = new Gson().toJson(data);
        setString(KEY_STICKER_SET_JSON, jsonValue);
    }

    public static void setAdRemove(boolean isRemoved) {
        setBoolean("remove_ads", isRemoved);
    }

    public static boolean isAdRemove() {
        return getBoolean("remove_ads");
    }

    public static void setPurchasedId(String id) {
        // The product id itself is the preference key, set to true once purchased.
        setBoolean(id, true);
    }

    public static void resetPurchasedId(String id) {
        setBoolean(id, false);
    }

    public static boolean isPurchased(String id) {
        return getBoolean(id);
    }

    public static void setCarouselTitle(int carouselId, String title) {
        setString(KEY_CAROUSEL_ID + carouselId, title);
    }

    public static String getCarouselTitle(int carouselId) {
        return getString(KEY_CAROUSEL_ID + carouselId);
    }

    public static boolean isStickerPreload() {
        return getBoolean(KEY_STICKER_PRELOAD);
    }

    public static void setStickerPreload(boolean isPreload) {
        setBoolean(KEY_STICKER_PRELOAD, isPreload);
    }

    public static int getNotifyShop() {
        // The total shop badge is the sticker count plus the stamp count.
        return getInt(KEY_NOTIFY_STAMP) + getInt(KEY_NOTIFY_STICKER);
    }

    public static int getNotifyShopSticker() {
        return getInt(KEY_NOTIFY_STICKER);
    }

    public static int getNotifyShopStamp() {
        return getInt(KEY_NOTIFY_STAMP);
    }

    public static void setNotifyShopSticker(int newSet) {
        setInt(KEY_NOTIFY_STICKER, newSet);
    }

    public static void setNotifyShopStamp(int newSet) {
        setInt(KEY_NOTIFY_STAMP, newSet);
    }

    private static int getInt(String key) {
        return pref.getInt(key, 0);
    }

    private static void setInt(String key, int value) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static boolean getBoolean(String key) {
        return pref.getBoolean(key, false);
    }

    private static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static void deleteKey(String key) {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }

    private static float getFloat(String key) {
        return pref.getFloat(key, 0);
    }

    private static void setFloat(String key, float value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    private static String getString(String key) {
        // A missing key returns an empty string.
        return pref.getString(key, "");
    }

    private static void setString(String key, String value) {
        SharedPreferences.Editor editor = pref.edit();
        // Passing null removes the key, which is what savePhotoPath does when a photo is deleted.
        editor.putString(key, value);
        editor.apply();
    }

    private static void setBitmap(String fileName, Bitmap bitmap) {
        if (!cacheList.contains(fileName)) {
            File f = new File(cacheDir, fileName);
            try {
                FileOutputStream out = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cacheList.add(fileName);
        }
    }

    private static Bitmap getBitmap(String fileName) {
        File f = new File(cacheDir, fileName);
        if (!f.exists())
            return null;

        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    private static void deleteBitmap(String fileName) {
        File f = new File(cacheDir, fileName);
        if (f.exists()) {
            cacheList.remove(fileName);
            f.delete();
        }
    }

}
