/*
 * Holds constants for intent extras, activity request codes and event-bus identifiers, plus
 * helpers that turn an expiry date string into a count of days left. parseDate is the one parser.
 * getExpireDayLeftString and isDateLessThan both get days left from it with the same rounding-up
 * rule, so the shown text and the expired check agree. getUpdatedStickerDao merges locally kept
 * update times into freshly fetched sticker data.
 */
package com.ralderel.oreo.helper;

import android.content.res.Resources;

import com.ralderel.oreo.R;
import com.ralderel.oreo.dao.StickerDao;
import com.ralderel.oreo.dao._StickerDao;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VariableHelper {

    //Bundles
    public static final String PERSONAL_PATH = "personal_path";
    public static final String PERSONAL_ROW = "personal_row";
    public static final String PERSONAL_COLUMN = "personal_column";

    //Request codes
    public static final int REQUEST_RESULT = 101;
    public static final int REQUEST_INAPP = 102;
    public static final int REQUEST_PERSONAL_STICKER = 103;
    public static final int REQUEST_PERSONAL_STICKER_BG = 104;
    public static final int REQUEST_COLLAGE_ACTIVITY = 105;
    public static final int REQUEST_IMPORT_IMAGE = 106;
    public static final int REQUEST_IMPORT_IMAGE_COLLAGE = 107;
    public static final int REQUEST_PERSONAL_DOODLE = 108;
    public static final int REQUEST_STICKER_SHOP = 110;
    public static final int REQUEST_STICKER_SHOP_DETAIL = 111;

    //EventBus identifiers
    public static final int EVENTBUS_UPDATE_STICKER_DATA = 201;
    public static final int EVENTBUS_P_DOODLE_CAMERA_ERROR = 202;
    public static final int EVENTBUS_P_DOODLE_TAKE_PHOTO_OK = 203;
    public static final int EVENTBUS_P_DOODLE_TAKE_PHOTO_ERROR = 204;
    public static final int EVENTBUS_P_DOODLE_RETAKE_PHOTO = 205;
    public static final int EVENTBUS_P_DOODLE_SAVE_STICKER_OK = 206;

    /**
     * Parses text in the pattern yyyy-MM-dd HH:mm:ss with a zone suffix into epoch milliseconds.
     * On a parse failure it returns -1, a moment long past, so callers treat an unreadable date as
     * expired.
     */
    public static long parseDate(String strDate) {
        String inputPattern = "yyyy-MM-dd HH:mm:ss z";

        DateFormat dateFormat = new SimpleDateFormat(inputPattern);
        long ret=-1;//DEFAULT EXPIRED.
        try {
            Date parsedDate = dateFormat.parse(strDate);
            ret= parsedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }


    public static String getExpireDayLeftString(Resources res, String strExpire)
    {
        String expireText = "";
        // A null date gives empty text, while an empty string means the item never expires.
        if (strExpire == null)
        {
            expireText = "";
        }
        else if (strExpire.length() == 0)
        {
            expireText = res.getText(R.string.txt_expire_none).toString();
        }
        else
        {
            // Days left are rounded up: 36 hours gives 1.5, shown as 2; 10 hours gives 1 and the
            // one-day text; half a day past gives -0.5, which ceil makes 0, so it counts as
            // expired.
            int dif  =   (int)Math.ceil((parseDate(strExpire) - Calendar.getInstance().getTimeInMillis()) / (float)(1000 * 60 * 60 * 24.0));

            if (dif <= 0)
            {
                expireText = res.getText(R.string.txt_expired).toString();
            }
            else if (dif == 1)
            {
                expireText =  dif + " " + res.getText(R.string.txt_expire_left_1day);
            }
            else
            {
                expireText =  dif + " " + res.getText(R.string.txt_expire_left);
            }
        }

        return expireText;
    }

    public static boolean isStickerExpire(Resources res, String dateString) {
        return isDateLessThan(res, dateString, 0);
    }

    /**
     * Returns true once the days left, rounded up as in getExpireDayLeftString, fall to daysOffset
     * or below. With offset 3, 2.1 days left rounds to 3 and returns true. Null or empty dates
     * never count.
     */
    public static boolean isDateLessThan(Resources res, String dateString, int daysOffset) {
        if (dateString == null ) return false;
        if (dateString.length() == 0) return false;
        int dif = (int) Math.ceil((parseDate(dateString) - Calendar.getInstance().getTimeInMillis()) / (float) (1000 * 60 * 60 * 24.0));
        if (dif <= daysOffset) return true;
        return false;
    }

    /**
     * Keeps the cover, small and big image update times and the overall update time from the
     * stored copy, setting them on serverData itself before wrapping it.
     */
    public static _StickerDao getUpdatedStickerDao(StickerDao oldData, StickerDao serverData) {
        serverData.setCoverUpdateAt(oldData.getCoverUpdateAt());
        serverData.setSmallUpdateAt(oldData.getSmallUpdateAt());
        serverData.setBigUpdateAt(oldData.getBigUpdateAt());

        serverData.setUpdated_at(oldData.getUpdatedAt());
        return new _StickerDao(serverData);
    }
}
