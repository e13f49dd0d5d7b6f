// Stand-in for Play Billing's BillingClientStateListener (called by the stand-in BillingClient on the main looper).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
