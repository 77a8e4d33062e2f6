// Stand-in for the Google consent service (UMP), which can't be had here: no consent form is needed.
package com.google.android.ump;

import android.app.Activity;

/** Every update answers that no consent is required, so ads may be requested after it. */
public class ConsentInformation {
    private boolean mUpdated;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // Succeeds at once on the caller's thread; the failure listener is never called.
        mUpdated = true;
        successListener.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return mUpdated;
    }

    public void reset() {
        mUpdated = false;
    }
}
