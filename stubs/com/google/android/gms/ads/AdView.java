// Stand-in for the Google Mobile Ads service, which can't be had here: no ad is served unless a test asks for one.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty view: loadAd never fills it. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
