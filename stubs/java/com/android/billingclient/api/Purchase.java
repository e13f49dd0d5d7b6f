// Stand-in for Play Billing's Purchase: a subscription purchase recorded by a test through
// BillingClient.recordPurchaseForTest. Getters carry the app's obfuscated names:
// b = getProducts, c = getPurchaseState, d = getPurchaseTime, g = isAcknowledged.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;
    private final long purchaseTime;
    private final String purchaseToken;
    volatile boolean acknowledged;

    Purchase(String productId, long purchaseTime, String purchaseToken) {
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    public List<String> b() {
        return Collections.singletonList(productId);
    }

    public int c() {
        return PurchaseState.PURCHASED;
    }

    public long d() {
        return purchaseTime;
    }

    public boolean g() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
