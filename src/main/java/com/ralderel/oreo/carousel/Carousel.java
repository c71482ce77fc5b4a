/*
 * Holds a shipped count of 3 and a filter that returns a new empty list for any input.
 */
package com.ralderel.oreo.carousel;

import java.util.ArrayList;
import java.util.List;

public class Carousel {

	public static int SHIPPED_COUNT = 3;
	public static List<CarouselItem> getMustDisplayCarouselItems(List<CarouselItem> in){
		List<CarouselItem> out = new ArrayList<CarouselItem>();
		return out;
	}
}
