package com.ralderel.oreo.util;

import android.os.AsyncTask;
import android.util.Log;

import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.dao.StickerDao;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.helper.VariableHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DownloadImageUtil {

	/**
	 * Destination paths with a download in flight. The list is created on first use in
	 * loadFromDiskOrUrlAndSave, and a path is removed from it when its download succeeds or fails.
	 */
	public static List<String> toDownloadList;

	/**
	 * Starts the download and, when it succeeds, records updateTimeString on the sticker. On
	 * failure nothing is recorded and listener is not called.
	 */
	public static void updateStickerImage(final int stickerId, final int stickerImageType,
			final String path, final String updateTimeString,
			final OnUpdateStickerListener listener) {
		if (stickerImageType == FileManager.STICKER_IMAGE_TYPE_COVER) {
			Log.w("fah", "update cover " + stickerId);
		} else {
			if (stickerImageType == FileManager.STICKER_IMAGE_TYPE_SMALL) {
				Log.w("fah", "update small " + stickerId);
			} else if (stickerImageType == FileManager.STICKER_IMAGE_TYPE_BIG) {
				Log.w("fah", "update big " + stickerId);
			}
		}

		// The file name is built from both the id and the image type, so cover, small and big
		// each get their own file.
		loadFromUrlAndSave(path,
				FileManager.getStickerImageName(stickerId, stickerImageType),
				new OnLoadFromUrlListener() {

					@Override
					public void onSuccess(String imagePath) {
						// Any exception in this block is only printed, so the stored set is not
						// saved and listener is not called.
						try {
							StickerCollectionDao data = StorageHelper
									.getAllStickerSetDao();
							StickerDao sticker = data
									.getStickerFromId(stickerId);
							long latestUpdateMilli = VariableHelper
									.parseDate(updateTimeString);
							if (stickerImageType == FileManager.STICKER_IMAGE_TYPE_COVER) {
								Log.w("fah", "fin update cover " + stickerId);
								sticker.setCoverUpdateAt(latestUpdateMilli);
							} else {
								if (stickerImageType == FileManager.STICKER_IMAGE_TYPE_SMALL) {
									Log.w("fah", "fin update small " + stickerId);
									sticker.setSmallUpdateAt(latestUpdateMilli);
									// updated_at moves only when the cover was already stamped
									// with the same time. For example, if the cover finishes at T
									// and then small finishes at T, updated_at is set. If small
									// finishes first, the cover branch never sets updated_at.
									if (sticker.getCoverUpdateAt() == latestUpdateMilli) {
										sticker.setUpdated_at(updateTimeString);
										Log.w("fah", "fin update");
									}
								} else if (stickerImageType == FileManager.STICKER_IMAGE_TYPE_BIG) {
									Log.w("fah", "fin update big " + stickerId);
									sticker.setBigUpdateAt(latestUpdateMilli);
									if (sticker.getCoverUpdateAt() == latestUpdateMilli) {
										sticker.setUpdated_at(updateTimeString);
										Log.w("fah", "fin update");
									}
								}
							}

							// Writes back the whole collection, not just this sticker.
							StorageHelper.saveAllStickerSetJson(data);
							if (listener != null) {
								listener.onSuccess(imagePath);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onProgress(int i) {
					}

					@Override
					public void onFail() {

					}
				});
	}

	public static void loadFromUrlAndSave(final String path,
			final String filename, final OnLoadFromUrlListener listener) {
		// doInBackground returns the written file name on success and an empty string on any exception;
		// onPostExecute turns that into onSuccess or onFail.
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... params) {
				publishProgress(0);
				InputStream input = null;
				OutputStream output = null;
				try {
					URL url = new URL(path);
					URLConnection conection = url.openConnection();
					// Gives up after 1.5 s when connecting and after 10 s of waiting on any single
					// read.
					conection.setConnectTimeout(1500);
					conection.setReadTimeout(10000);
					conection.connect();
					int lenghtOfFile = conection.getContentLength();

					input = new BufferedInputStream(
							conection.getInputStream(), 8192);
					// filename is opened as a path, and any existing file there is overwritten.
					output = new FileOutputStream(filename);

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// Progress is a percent of the reported length. For example, with 2048
						// bytes in total, the first 1024-byte read gives 50.
						publishProgress((int) ((total * 100) / lenghtOfFile));
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();
					return filename;
				} catch (Exception e) {
					e.printStackTrace();
					// Closes what the failure left open. A partly written file would later pass
					// for a finished download, so it is removed.
					try {
						if (input != null)
							input.close();
						if (output != null)
							output.close();
					} catch (Exception closeError) {
						closeError.printStackTrace();
					}
					if (output != null)
						new File(filename).delete();
				}
				// Reached only through the catch, and the empty string is the failure signal that
				// onPostExecute reads.
				return "";
			}

			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				if (listener != null) {
					listener.onProgress(progress[0]);
				}
			}

			@Override
			protected void onPostExecute(String imagePath) {
				super.onPostExecute(imagePath);
				if (listener != null) {
					if (imagePath.length() > 0) {
						listener.onSuccess(imagePath);
					} else {
						listener.onFail();
					}
				}
			}
		}.execute();
	}

	public static void loadFromDiskOrUrlAndSave(final int id, final String url,
			final String destination,
			final OnLoadFromDiskOrUrlListener listener) {
		File file = new File(destination);
		// Existence alone counts as a finished image, and the callback then runs synchronously on
		// the caller's thread.
		if (file.exists()) {
			if (listener != null)
				listener.onSuccess(destination);
		} else {
			if (toDownloadList == null)
				toDownloadList = new ArrayList<String>();
			// A repeat request for a path already in flight is dropped, and its listener never
			// hears back.
			if (!toDownloadList.contains(destination)) {
				toDownloadList.add(destination);
				loadFromUrlAndSave(url, destination,
						new OnLoadFromUrlListener() {

							@Override
							public void onSuccess(String imagePath) {
								toDownloadList.remove(destination);
								if (listener != null)
									listener.onSuccess(destination);
							}

							@Override
							public void onProgress(int i) {

							}

							@Override
							public void onFail() {
								toDownloadList.remove(destination);
								if (listener != null)
									listener.onFail();
							}
						});
			}
		}
	}

	public interface OnLoadFromDiskOrUrlListener {
		public void onSuccess(String imagePath);

		public void onFail();
	}

	public interface OnLoadFromUrlListener {
		public void onSuccess(String imagePath);

		public void onProgress(int i);

		public void onFail();
	}

	public interface OnUpdateStickerListener {
		public void onSuccess(String imagePath);
	}

}
