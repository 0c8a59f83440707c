// Stand-in for the ad service's AdListener (com.google.android.gms.ads): the callbacks of an ad
// load, doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
