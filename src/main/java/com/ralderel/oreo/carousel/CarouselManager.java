/*
 * Static helpers for carousel images stored as id-named .jpg files. They check whether a file
 * exists, save a bitmap, decode a file into a view scaled to the screen, and map a display
 * position to an id by sorting file names by number.
 */
package com.ralderel.oreo.carousel;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.widget.ImageView;

import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.PhotoHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rapid.decoder.BitmapDecoder;

public class CarouselManager {
	public static boolean alreadyHasCarouselImage(int id){
		String file = FileManager.getRoot()+"/Lumis/Carousel/"+id+".jpg";
		File f = new File(file);
		Log.e("kee","kee - trying to find "+file);
		return f.exists();
	}
	
	public static int getActiveCarouselIdAtPosition(int position){
		int result = 0;
		try{
			File dir = new File(FileManager.getCarouselFolder());
			List<String> list = Arrays.asList(dir.list());
			Collections.sort(list, new CarouselSorter());
			// Position 0 maps to the highest id. With 3.jpg, 5.jpg and 9.jpg sorted ascending,
			// position 1 reads index 3-1-1=1, which gives 5. Any error, such as a name that isn't
			// numeric or a position out of range, leaves the result at 0.
			String activeFileName = list.get(list.size()-1-position).split("\\.")[0];
			result = Integer.parseInt(activeFileName);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}
	
	public static boolean isCarouselImageExist(int carouselId){
		File file = new File(FileManager.getCarouselImageName(carouselId));
		return file.exists();
	}
	
	public static void setCarouselImageToView(int carouselId, Point screenSize, ImageView imageView){
		String path = FileManager.getCarouselImageName(carouselId);
		BitmapDecoder.from(path).scaleBy(PhotoHelper.getAspectRationScale(
				path, screenSize.x, screenSize.y, false)).into(imageView);
	}
	
	public static void saveCarouselImage(int id, Bitmap bitmap){
		FileManager.writeBitmapJPG(FileManager.getCarouselImageName(id), bitmap);
	}
	
	/**
	 * Orders file names by the number before .jpg; a name that isn't numeric throws
	 * NumberFormatException, which the caller catches.
	 */
	private static class CarouselSorter implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			long lId = getLong(lhs);
	    	long rId = getLong(rhs);
	    	return (rId == lId) ? 0 : (rId > lId) ? -1 : 1; // ascending id
		}
		
		private long getLong(String value) {
	    	// split takes a regular expression, so the dot matches any character; for a name like
	    	// 12.jpg the first piece is still 12.
	    	return Long.parseLong(value.split(".jpg")[0]);
	    }
	}
}
