// Stand-in for AdMob's InterstitialAd (not served): writes what it is given to the log; it never loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        Log.i(TAG, "ad unit " + adUnitId);
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "load ad (no ads here)");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i(TAG, "show (nothing loaded)");
    }
}
