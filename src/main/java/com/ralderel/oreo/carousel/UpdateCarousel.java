package com.ralderel.oreo.carousel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.ralderel.oreo.dao.CarouselCollectionDao;
import com.ralderel.oreo.dao.CarouselDao;
import com.ralderel.oreo.dao._CarouselDao;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.http.HTTPEngine;
import com.ralderel.oreo.http.HTTPEngineListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UpdateCarousel {

	public static final String JSON_CAROUSELS = "carousels";

	private List<_CarouselDao> carousels;
	private Bitmap image;
	private List<ImageView> imageViews;
	private OnUpdateCarouselFinishListener onFinishListener;
	private Point screenSize;
	private int maxCarouselSize;

	public UpdateCarousel(List<ImageView> imageViews, Point screenSize, int maxCarouselSize) {
		this.imageViews = imageViews;
		this.screenSize = screenSize;
		this.maxCarouselSize = maxCarouselSize;
	}

	public void run(final OnUpdateCarouselFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
		HTTPEngine.getInstance().loadCarousel(new HTTPEngineListener<CarouselCollectionDao>() {
			@Override
			public void onResponse(CarouselCollectionDao data, String rawData) {
				if (data != null) {
					if (data.isSuccess()) {
						carousels = data.getCarousels();

						UpdateCarouselImageTask task = new UpdateCarouselImageTask();
						task.execute();
					} else {
						Log.w("fah", "get carousel error");
						if (onFinishListener != null)
							onFinishListener.onFinish(false, "");
					}
				} else if (onFinishListener != null)
					onFinishListener.onFinish(false, "");
			}

			@Override
			public void onFailure(CarouselCollectionDao data, String rawData) {
				if (onFinishListener != null)
					onFinishListener.onFinish(false, "");
			}
		});
	}

	private class UpdateCarouselImageTask extends AsyncTask<Void, Integer, List<Bitmap>> {

		private boolean success = true;

		@Override
		protected List<Bitmap> doInBackground(Void... params) {
			Log.w("fah", "do carousel");
			List<Integer> idFromServers = new ArrayList<Integer>();
			List<Bitmap> results = new ArrayList<Bitmap>();
			try {
				// An exception ends the loop early. Ids after that point are missing from
				// idFromServers, so the cleanup below is skipped and failure is reported.
				for (int i = 0; i < carousels.size(); i++) {
					CarouselDao item = carousels.get(i).getCarousel();
					idFromServers.add(item.getId());

					// download
					if (!CarouselManager.isCarouselImageExist(item.getId())) {
						Log.w("fah", "load carousel id " + item.getId() + " from internet");
						InputStream in = new URL(item.getImage()).openStream();
						image = BitmapFactory.decodeStream(in);
						in.close();
						if (image == null)
							throw new IOException("cannot decode " + item.getImage());
						results.add(image);
						CarouselManager.saveCarouselImage(item.getId(), image);
					}
					image = null;
					StorageHelper.setCarouselTitle(item.getId(), item.getTitle());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				success = false;
			}

			// delete unused
			File carouselFolder = new File(FileManager.getCarouselFolder());
			File[] existedCarousels = carouselFolder.listFiles();

			// Cleanup runs only after every item was read and when the folder holds more than
			// maxCarouselSize files. It then deletes every file not listed by the server, which can
			// leave fewer than the maximum.
			if (success && existedCarousels.length > maxCarouselSize) {
				for (int i = 0; i < existedCarousels.length; i++) {
					int id = Integer.parseInt(existedCarousels[i].getName().split(".jpg")[0]);
					if (!idFromServers.contains(id)) {
						Log.w("fah", "delete file " + existedCarousels[i].getPath());
						FileManager.deleteFile(existedCarousels[i].getPath());
					}
				}
			}

			// After any download, each view gets the file at its position, highest id first, as
			// the views were first filled. With no downloads, the list stays empty and the views
			// are untouched.
			if (results.size() > 0) {
				results.clear();
				for (int i = 0; i < imageViews.size(); i++) {
					results.add(BitmapFactory.decodeFile(FileManager.getCarouselImageName(CarouselManager.getActiveCarouselIdAtPosition(i))));
				}
			}

			return results;
		}

		@Override
		protected void onPostExecute(List<Bitmap> result) {
			Log.w("fah", "fin carousal " + result.size());
			int index = 0;
			for (Bitmap b : result) {
				// Bitmaps beyond the number of views are ignored.
				if (index < imageViews.size()) {
					imageViews.get(index).setImageBitmap(b);
					index++;
				}
			}

			// Reports failure when the loop stopped on an error. The title comes from the
			// highest-id file on disk.
			if (onFinishListener != null)
				onFinishListener.onFinish(success,
						StorageHelper.getCarouselTitle(CarouselManager.getActiveCarouselIdAtPosition(0)));
		}
	}

	public interface OnUpdateCarouselFinishListener {
		void onFinish(boolean success, String activeTitle);
	}
}
