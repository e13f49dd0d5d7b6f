// Stand-in for Play Billing's PurchasesResponseListener (called by the stand-in BillingClient on the main looper).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
