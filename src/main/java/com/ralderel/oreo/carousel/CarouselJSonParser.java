/*
 * Parses carousel JSON, an object whose carousels array holds entries that each wrap id, image and
 * action under a carousel key, into CarouselItem objects.
 */
package com.ralderel.oreo.carousel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselJSonParser {
	public static final String ARRAY = "carousels";
	public static final String EACH = "carousel";
	
    public static final String ID = "id";
    public static final String IMAGE = "image";
    public static final String ACTION = "action";
    
    public static List<CarouselItem> parseArray(String input) throws JSONException {
        List<CarouselItem> list = new ArrayList<CarouselItem>();        
        JSONObject json = new JSONObject(input);
        JSONArray jArray = json.getJSONArray(ARRAY);
        for (int i = 0; i < jArray.length(); i++) {
            // Each element is turned back into text and parsed again by parseObject, which expects
            // the fields nested under the carousel key.
            String objectJson = jArray.getJSONObject(i).toString();
            CarouselItem item = parseObject(objectJson);
            list.add(item);
        }
        return list;
    }
    
    public static CarouselItem parseObject(String input) throws JSONException {
    	JSONObject json = new JSONObject(input);
    	json = json.getJSONObject(EACH);
    	// A missing key, or an id that is not an int, throws JSONException, which ends the whole
    	// array parse.
    	int id = json.getInt(ID);     	
    	String image = json.getString(IMAGE);
        String action = json.getString(ACTION);        
        return new CarouselItem(id, image, action);
    }
}
