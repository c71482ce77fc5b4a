package com.ralderel.oreo.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * In-app billing v3 calls. A null service (not bound) owns nothing and starts no purchase.
 */
public class InAppHelper {
    private static final int API_VERSION = 3;
    private static final String TYPE_INAPP = "inapp";

    /**
     * True when the store lists productId among this package's owned in-app items.
     */
    public static boolean restoreInAppPurchaseIfAny(IInAppBillingService service, String pkg, String productId) {
        if (service == null)
            return false;
        try {
            Bundle owned = service.getPurchases(API_VERSION, pkg, TYPE_INAPP, null);
            if (owned == null || owned.getInt("RESPONSE_CODE") != 0)
                return false;
            ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            return items != null && items.contains(productId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the store's purchase screen; the result comes back to the activity's
     * onActivityResult with REQUEST_INAPP and "INAPP_PURCHASE_DATA".
     */
    public static void makeNewPurchaseInApp(Activity activity, IInAppBillingService service, String pkg, String productId) {
        if (service == null)
            return;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, pkg, productId, TYPE_INAPP, "");
            if (buy == null || buy.getInt("RESPONSE_CODE") != 0)
                return;
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            if (pendingIntent != null)
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), VariableHelper.REQUEST_INAPP, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "productId" of the purchase data JSON, or "" when it is missing or unreadable.
     */
    public static String getPurchaseId(String pkg, String purchaseData) {
        if (purchaseData == null)
            return "";
        try {
            return new JSONObject(purchaseData).optString("productId", "");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
