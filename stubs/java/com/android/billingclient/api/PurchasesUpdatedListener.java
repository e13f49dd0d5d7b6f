// Stand-in for Play Billing's PurchasesUpdatedListener (called by the stand-in BillingClient on the main looper).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
