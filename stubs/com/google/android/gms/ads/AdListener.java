// Stand-in for AdMob's AdListener (not served): ad events, of which only closing is used.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
