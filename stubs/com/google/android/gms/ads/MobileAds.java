// Stand-in for the Google Mobile Ads service, which can't be had here: no ad is served unless a test asks for one.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing; the real SDK starts initialising here.
     */
    public static void initialize(Context context) {
    }
}
