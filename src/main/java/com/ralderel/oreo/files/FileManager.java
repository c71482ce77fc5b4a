/*
 * Builds and prepares the on-disk paths the app uses: a public app folder on external storage that
 * also serves as the gallery, the public DCIM camera folder, and private app directories for
 * stickers, personal stickers, carousel backgrounds and the original photo. init must run first,
 * since it stores the Context that every private-folder getter reads. Sticker image paths are made
 * from a per-id subfolder plus a fixed file name chosen by type, and the write helpers compress
 * bitmaps at quality 100 after deleting any file already at the path.
 */
package com.ralderel.oreo.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.ralderel.oreo.R;
import com.ralderel.oreo.helper.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileManager {

	public static final String APP_FOLDER = "Lumis";

	public static final String STICKER_FOLDER = "Sticker";
	public static final String PERSONAL_STICKER_FOLDER = "PersonalSticker";

	/**
	 * Type codes accepted by getStickerImageName; each maps to one of the fixed file names below.
	 */
	public static final int STICKER_IMAGE_TYPE_COVER = 0;
	public static final int STICKER_IMAGE_TYPE_SMALL = 1;
	public static final int STICKER_IMAGE_TYPE_BIG = 2;
	public static final int STICKER_IMAGE_TYPE_COVER_BLANK = 3;
	public static final int STICKER_IMAGE_TYPE_PREVIEW = 4;

	// hardcode file name which using in internal usage
	public static final String STICKER_IMAGE_NAME_COVER = "Sticker_cover.png";
	public static final String STICKER_IMAGE_NAME_COVER_BLANK = "Sticker_cover_blank.png";
	public static final String STICKER_IMAGE_NAME_SMALL = "Sticker_small.png";
	public static final String STICKER_IMAGE_NAME_BIG = "Sticker_big.png";
	public static final String STICKER_IMAGE_NAME_PREVIEW = "Sticker_preview.png";

	public static final String CAROUSEL_FOLDER = "Carousel";
	public static final String CAROUSEL_6 = "6.jpg";
	public static final String CAROUSEL_7 = "7.jpg";
	public static final String CAROUSEL_8 = "8.jpg";

	public static final String IMG_EXT = ".jpg";

	/**
	 * Set by prepareNeccessaryFiles during init; the private-folder getters call methods on it, so
	 * they fail if used before init.
	 */
	private static Context context;

	public static String getRoot() {
		return Environment.getExternalStorageDirectory().toString();
	}

	public static void init(Context c) {
		prepareNeccessaryFiles(c);
	}

	public static String getAppFolder() {
		return getRoot() + "/" + APP_FOLDER;
	}

	public static String getCameraFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
	}

	public static String getStickerFolder() {
		// getDir returns the app-private directory with this name, creating it if needed.
		return context.getDir(STICKER_FOLDER, Context.MODE_PRIVATE).getPath();
	}

	public static String getPersonalStickerFolder() {
		return context.getDir(PERSONAL_STICKER_FOLDER, Context.MODE_PRIVATE).getPath();
	}

	public static String getCarouselFolder() {
		return context.getDir(CAROUSEL_FOLDER, Context.MODE_PRIVATE).getPath();
	}

	public static String getOriginalImageName() {
		return context.getDir(APP_FOLDER, Context.MODE_PRIVATE).getPath() + "/ori.jpg";
	}

	public static String getTmpPersonalDoodleImageName() {
		// Reuses the personal sticker naming with row 9, column 9 and the doodle prefix, giving a
		// path ending in d9_9.png.
		return getPersonalStickerImageName(9, 9, true);
	}

	public static String getGalleryFolder() {
		return getAppFolder();
	}

	public static List<String> getSortedImageNames() {
		List<String> imageNames = new ArrayList<>();

		try {
			File searchedFolder = new File(getGalleryFolder());
			File results[] = searchedFolder.listFiles();
			// If the folder is missing or cannot be listed, listFiles gives null, sort throws, and
			// the catch leads to an empty list being returned.
			Arrays.sort(results, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.compare(f1.lastModified(), f2.lastModified());
				}
			});
			// Sorted oldest first by last-modified time, so walking backwards returns names newest
			// first.
			for (int i = results.length - 1; i >= 0; i--)
				imageNames.add(results[i].getName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return imageNames;
	}

	public static String getImageCreateDate(String imageName) {
		String path = getGalleryFolder() + "/" + imageName;
		File file = new File(path);
		Date lastModDate = new Date(file.lastModified());
		// Formats as day/month/year - hour:minute in 24-hour time, with US locale symbols.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.US);
		return sdf.format(lastModDate);
	}

	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		file.delete();
	}

	// private

	private static void prepareNeccessaryFiles(Context c) {
		// Stored before any getter below runs, because the private-folder getters read it.
		context = c;

		// app folder
		String appFolderPath = getAppFolder();
		File appFolder = new File(appFolderPath);
		// mkdir creates only the last path segment, so each folder's parent must already exist.
		if (!appFolder.exists())
			appFolder.mkdir();

		// sticker folder
		String stickerFolderString = getStickerFolder();
		File stickerFolder = new File(stickerFolderString);
		if (!stickerFolder.exists())
			stickerFolder.mkdir();

		// personal sticker folder
		String pStickerFolderString = getPersonalStickerFolder();
		File pStickerFolder = new File(pStickerFolderString);
		if (!pStickerFolder.exists())
			pStickerFolder.mkdir();

		// camera folder
		String cameraFolderString = getCameraFolder();
		File cameraFolder = new File(cameraFolderString);
		if (!cameraFolder.exists())
			cameraFolder.mkdir();

		// gallery folder
		String galleryFolderString = getGalleryFolder();
		File galleryFolder = new File(galleryFolderString);
		if (!galleryFolder.exists())
			galleryFolder.mkdir();

		// carousel background
		String carouselFolderString = getCarouselFolder();
		File carouselFolder = new File(carouselFolderString);
		if (!carouselFolder.exists())
			carouselFolder.mkdir();

		// init first carousel background
		if (carouselFolder.listFiles().length == 0) {
			String bm1Path = carouselFolderString + "/" + CAROUSEL_6;
			Bitmap bmp = BitmapFactory.decodeResource(c.getResources(), R.drawable.carousel_6);
			FileManager.writeBitmapJPG(bm1Path, bmp);
			StorageHelper.setCarouselTitle(6, "May the luck of the Irish\nbe smiling upon you!");

			String bm2Path = carouselFolderString + "/" + CAROUSEL_7;
			bmp = BitmapFactory.decodeResource(c.getResources(), R.drawable.carousel_7);
			FileManager.writeBitmapJPG(bm2Path, bmp);
			StorageHelper.setCarouselTitle(7, "May all your Easter basket\nbe full of joy & happiness!");

			String bm3Path = carouselFolderString + "/" + CAROUSEL_8;
			bmp = BitmapFactory.decodeResource(c.getResources(), R.drawable.carousel_8);
			FileManager.writeBitmapJPG(bm3Path, bmp);
			StorageHelper.setCarouselTitle(8, "The time for water festival is here.\nLet's celebrate it, Songkran-style!");
			
			bmp.recycle();
		}
	}

	/**
	 * Carousel images are named by id, so id 6 gives <carousel folder>/6.jpg, matching the seeded
	 * CAROUSEL_6 file.
	 */
	public static String getCarouselImageName(int id) {
		return getCarouselFolder() + "/" + id + IMG_EXT;
	}

	public static String getGalleryImageName() {
		// Names use the current time in milliseconds, giving <gallery folder>/Lumis_<millis>.jpg.
		return getGalleryFolder() + "/" + APP_FOLDER + "_" + new Date().getTime() + IMG_EXT;
	}

	/**
	 * Creates the sticker's own subfolder on demand, then appends the fixed file name for the
	 * type; an unknown type returns the empty string, which the IfFileExist helpers and
	 * removeStickerSetImageInDisk treat as no file.
	 */
	public static String getStickerImageName(int stickerId, int stickerType) {
		String stickerImageFullPath = "";
		String stickerFolderString = "";
		stickerFolderString = getStickerFolder() + "/" + stickerId;

		File stickerFolder = new File(stickerFolderString);
		if (!stickerFolder.exists())
			stickerFolder.mkdir();

		switch (stickerType) {
		case STICKER_IMAGE_TYPE_COVER:
			stickerImageFullPath = stickerFolderString + "/" + STICKER_IMAGE_NAME_COVER;
			break;

		case STICKER_IMAGE_TYPE_SMALL:
			stickerImageFullPath = stickerFolderString + "/" + STICKER_IMAGE_NAME_SMALL;
			break;

		case STICKER_IMAGE_TYPE_BIG:
			stickerImageFullPath = stickerFolderString + "/" + STICKER_IMAGE_NAME_BIG;
			break;

		case STICKER_IMAGE_TYPE_COVER_BLANK:
			stickerImageFullPath = stickerFolderString + "/" + STICKER_IMAGE_NAME_COVER_BLANK;
			break;

		case STICKER_IMAGE_TYPE_PREVIEW:
			stickerImageFullPath = stickerFolderString + "/" + STICKER_IMAGE_NAME_PREVIEW;
			break;
		}

		return stickerImageFullPath;
	}

	public static String getPersonalStickerImageName(int row, int column, boolean isDoodle) {
		String path, fName;

		if (isDoodle)
			fName = "/d";
		else
			fName = "/p";

		// Example: row 2, column 3, not a doodle gives <personal folder>/p2_3.png; the doodle
		// variant uses a d prefix instead.
		path = getPersonalStickerFolder() + fName + row + "_" + column + ".png";

		return path;
	}

	public static String getPersonalStickerImageNameIfFileExist(int row, int column, boolean isDoodle) {
		String path = getPersonalStickerImageName(row, column, isDoodle);
		// The path built above is never empty, so this reduces to the existence check; the empty
		// string returned below means not found.
		if (path.length() > 0) {
			File f = new File(path);
			if (f.exists())
				return path;
		}

		return "";
	}

	public static String getStickerImageNameIfFileExist(int stickerId, int stickerImageType) {
		String path = getStickerImageName(stickerId, stickerImageType);
		// Empty only for an unknown image type, which counts as not found.
		if (path.length() > 0) {
			File f = new File(path);
			if (f.exists())
				return path;
		}

		return "";
	}

	public static boolean isStickerLoaded(int stickerId, int stickerImageType) {
		// A sticker image counts as loaded only if the file for that type exists on disk.
		return getStickerImageNameIfFileExist(stickerId, stickerImageType).length() > 0;
	}

	public static void removeStickerSetImageInDisk(int stickerId, int stickerImageType) {
		// Going through getStickerImageName also creates the sticker's subfolder if it was
		// missing.
		String path = getStickerImageName(stickerId, stickerImageType);
		if (path.length() > 0) {
			deleteFile(path);
		}
	}

	public static void removeAllStickerSetImagesInDisk(int stickerId) {
		String stickerFolderString = getStickerFolder() + "/" + stickerId;
		File stickerFolder = new File(stickerFolderString);
		// Deletes only entries directly inside the id folder; the folder itself is kept, and a
		// subfolder entry is removed only if it is empty.
		if (stickerFolder.exists() && stickerFolder.isDirectory()) {
			String[] children = stickerFolder.list();
			for (int i = 0; i < children.length; i++) {
				Log.w("FileManager", "delete file " + children[i]);
				new File(stickerFolder, children[i]).delete();
			}
		}
	}

	public static void scanImageAfterSave(Context context, String imagePath) {
		// Asks the media scanner to index the saved file so other apps can list it; no MIME type
		// or completion callback is passed.
		MediaScannerConnection.scanFile(context, new String[] { imagePath }, null, null);
	}

	// -----------------------------
	// Save JPEG Helper
	// -----------------------------

	public static boolean writeBitmapJPG(String filename, Bitmap bmp) {
		return writeBitmap(filename, bmp, false);
	}

	public static boolean writeBitmapPNG(String filename, Bitmap bmp) {
		return writeBitmap(filename, bmp, true);
	}

	/**
	 * Deletes any existing file first, then compresses at quality 100, a setting PNG ignores
	 * because it is lossless; returns false when the output stream cannot be opened or fails to
	 * close.
	 */
	private static boolean writeBitmap(String filename, Bitmap bmp, boolean isPNG) {
		FileOutputStream out = null;

		// if old file exist, remove it
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
		try {
			out = new FileOutputStream(filename);

			if (isPNG)
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			else
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

		} catch (Exception e) {
			e.printStackTrace();
			// the stream could not be opened
			if (out == null)
				return false;
		} finally {
			// Closing in finally releases the stream on both paths; a close failure returns false
			// even after the bitmap was written.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

}
