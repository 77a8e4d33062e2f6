// Stand-in for the Google Mobile Ads service, which can't be had here: no ad is served unless a test asks for one.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static boolean sTestFill;
    private FullScreenContentCallback mCallback;

    /** Test hook: true makes the next loads find an ad. */
    public static void setTestFill(boolean fill) {
        sTestFill = fill;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        // Calls back before returning; the real load reports later, on the main thread.
        if (sTestFill) {
            callback.onAdLoaded(new RewardedAd());
        } else {
            callback.onAdFailedToLoad(new LoadAdError());
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /** Plays the whole ad at once: shown, reward earned, dismissed. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        mCallback.onAdShowedFullScreenContent();
        listener.onUserEarnedReward(new RewardItem() {});
        mCallback.onAdDismissedFullScreenContent();
    }
}
