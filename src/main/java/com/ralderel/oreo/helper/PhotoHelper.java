/*
 * Keeps app-wide photo state in static fields: a screen-sized preview bitmap, the main and camera
 * photo paths mirrored in StorageHelper preferences, and a three-value collage save state. init
 * must receive a Context before the preview is reloaded or a photo is deleted. Paths are read from
 * preferences lazily and cached until cleared.
 */
package com.ralderel.oreo.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.ralderel.oreo.files.FileManager;

import java.io.File;

import rapid.decoder.BitmapDecoder;

public class PhotoHelper {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Output is capped at twice the screen width and never above 1280: a 540-pixel screen gives
     * 1080, while a 1080-pixel screen gives 1280.
     */
    public static int getMaximumOutputSize(int screenWidth) {
        return Math.min(maximumOutputSize, maximumOutputResizeScale * screenWidth);
    }

    private static int maximumOutputSize = 1280;
    private static int maximumOutputResizeScale = 2;

    private static Bitmap previewPhoto = null;
    private static Bitmap fullPhoto = null;
    private static String mainPhotoPath = null;
    private static String cameraPhotoPath = null;
    /**
     * Collage state is NONE until an original is saved, ORI once it is saved, and DECOR when a
     * saved original must be overwritten.
     */
    private static final int COLLAGE_NONE = 1000;
    private static final int COLLAGE_ORI = 1001;
    private static final int COLLAGE_DECOR = 1002;
    private static int collage_state = COLLAGE_NONE;

    public static void setCollageOriginalSaved() {
        collage_state = COLLAGE_ORI;
    }

    public static void resetCollageState() {
        collage_state = COLLAGE_NONE;
    }

    /**
     * Ignored while the state is NONE, so DECOR can only be reached after an original was saved.
     */
    public static void setCollageOriginalNeedOverWrite() {
        if (collage_state != COLLAGE_NONE)
            collage_state = COLLAGE_DECOR;
    }

    public static boolean isCollageOriginal() {
        return collage_state == COLLAGE_ORI;
    }

    public static boolean isCollageNeedOverWrite() {
        return collage_state == COLLAGE_DECOR;
    }

    /**
     * Reloads from the main photo path when the cached preview is missing, recycled or a 1x1
     * bitmap.
     */
    public static Bitmap getPreviewPhoto() {
        if (previewPhoto == null || previewPhoto.isRecycled() ||
                (previewPhoto.getWidth() == 1 && previewPhoto.getHeight() == 1))
            previewPhoto = reImportPreviewPhoto();
        return previewPhoto;
    }

    public static void setPreviewPhoto(Bitmap previewPhoto) {
        PhotoHelper.previewPhoto = previewPhoto;
    }

    public static Bitmap reImportPreviewPhoto() {
        int screenWidth = DrawHelper.getInstance(mContext).getScreenWidth();
        // Decodes the main photo from disk with the screen width given as both target dimensions.
        previewPhoto = BitmapDecoder.from(getMainPhotoPath())
                .scale(screenWidth, screenWidth)
                .decode();
        return previewPhoto;
    }

    public static String getMainPhotoPath() {
        // An unset preference comes back as an empty string, and that string is cached, so
        // preferences are read again only after the field is reset to null.
        if (mainPhotoPath == null) mainPhotoPath = StorageHelper.getPhotoPath(StorageHelper.PHOTO_PATH_TYPE_MAIN);
        return mainPhotoPath;
    }

    public static void setMainPhotoPath(String mainPhotoPath) {
        PhotoHelper.mainPhotoPath = mainPhotoPath;
        setPhotoPath(StorageHelper.PHOTO_PATH_TYPE_MAIN, mainPhotoPath);
    }

    public static String getCameraPhotoPath() {
        if (cameraPhotoPath == null) cameraPhotoPath = StorageHelper.getPhotoPath(StorageHelper.PHOTO_PATH_TYPE_CAMERA);
        return cameraPhotoPath;
    }

    public static void setCameraPhotoPath(String cameraPhotoPath) {
        PhotoHelper.cameraPhotoPath = cameraPhotoPath;
        setPhotoPath(StorageHelper.PHOTO_PATH_TYPE_CAMERA, cameraPhotoPath);
    }

    private static void setPhotoPath(int photoPathType, String photoPath) {
        if(photoPath == null || photoPath.length() == 0) StorageHelper.savePhotoPath(photoPathType, "");
        else {
            StorageHelper.savePhotoPath(photoPathType, photoPath);
        }
    }

    public static void clearPhoto() {
        if (previewPhoto != null && !previewPhoto.isRecycled()) {
            previewPhoto.recycle();
            previewPhoto = null;
        }
        // Only the main path cache is dropped here; the camera path and the stored preferences
        // stay as they are.
        mainPhotoPath = null;
    }

    public static void deletePhotoPath(int photoPathType) {
        String photoPath = null;
        // Any other type leaves photoPath null, so nothing is deleted.
        if(photoPathType == StorageHelper.PHOTO_PATH_TYPE_CAMERA) photoPath = getCameraPhotoPath();
        else if(photoPathType == StorageHelper.PHOTO_PATH_TYPE_MAIN) photoPath = getMainPhotoPath();

        if(photoPath != null && photoPath.length() > 0) {
            File f = new File(photoPath);
            f.delete();
            // After the delete, the media store is asked to rescan: the single file on KitKat and
            // later, and the whole camera folder through a mount broadcast before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                mContext.sendBroadcast(mediaScanIntent);
            } else {
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + FileManager.getCameraFolder())));
            }
            // A null value removes the key, so later reads return an empty string; both cached
            // paths are cleared so they are read again.
            StorageHelper.savePhotoPath(photoPathType, null);

            mainPhotoPath = null;
            cameraPhotoPath = null;
        }
    }

    /**
     * Raw image akan dipakai, belum melalui resize
     */
    public static float getAspectRationScale(String filePath, int limitedWidth, int limitedHeight, boolean isFitInside) {
        int outWidth = BitmapDecoder.from(filePath).sourceWidth();
        int outHeight = BitmapDecoder.from(filePath).sourceHeight();
        // Reads only the source size. Returns 1 if the image already fits; otherwise it returns
        // the smaller limit ratio to fit inside or the larger one to cover. For example, 4000x3000
        // into 1280x1280 gives 0.32 to fit inside and about 0.427 to cover.
        return outWidth <= limitedWidth && outHeight <= limitedHeight ? 1f :
                isFitInside ? Math.min((float) limitedWidth / (float) outWidth, (float) limitedHeight / (float) outHeight) :
                        Math.max((float) limitedWidth / (float) outWidth, (float) limitedHeight / (float) outHeight);
    }
}
