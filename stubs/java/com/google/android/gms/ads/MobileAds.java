// Stand-in for the ad service's MobileAds (com.google.android.gms.ads): there is no ad service to
// start, so initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
