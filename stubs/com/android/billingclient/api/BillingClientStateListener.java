// Stand-in for the Play store billing service, which can't be had here: nothing is bought unless a test says so.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
