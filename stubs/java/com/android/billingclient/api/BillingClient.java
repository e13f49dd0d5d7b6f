// Stand-in for Play Billing's BillingClient, with no Play Store behind it: the user has paid for nothing.
// Every answer is posted on the main looper. startConnection succeeds (OK); a product-details query
// answers the requested ids found in the class-path catalogue /billing-catalogue.properties; a
// purchases query answers the purchases recorded by recordPurchaseForTest (none otherwise);
// launchBillingFlow ends as cancelled by the user (USER_CANCELED to the PurchasesUpdatedListener);
// acknowledgePurchase answers OK and marks that purchase acknowledged.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BillingClient {
    private static final String CATALOGUE = "/billing-catalogue.properties";
    private static final List<Purchase> recordedPurchases = new ArrayList<>();
    private static Properties catalogue;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; Play Billing's build throws when it is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: records a subscription purchase of productId, PURCHASED and not yet
     * acknowledged, which later purchases queries answer. A second record of the same product
     * replaces the first.
     */
    public static void recordPurchaseForTest(String productId, long purchaseTimeMillis) {
        synchronized (recordedPurchases) {
            recordedPurchases.removeIf(p -> p.b().contains(productId));
            recordedPurchases.add(new Purchase(productId, purchaseTimeMillis, "stand-in-token." + productId + "." + purchaseTimeMillis));
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers OK even before startConnection has finished; Play Billing answers
     * SERVICE_DISCONNECTED to a client that is not ready.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Properties c = catalogue();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            String key = product.productId + ".";
            if (c.getProperty(key + "title") == null) {
                continue;
            }
            found.add(new ProductDetails(product.productId, c.getProperty(key + "title"), c.getProperty(key + "description"),
                    c.getProperty(key + "offerToken"),
                    new ProductDetails.PricingPhase(c.getProperty(key + "billingPeriod"), c.getProperty(key + "formattedPrice"),
                            Long.parseLong(c.getProperty(key + "priceMicros").trim()), c.getProperty(key + "currencyCode"))));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        if (ProductType.SUBS.equals(params.productType)) {
            synchronized (recordedPurchases) {
                purchases.addAll(recordedPurchases);
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    /**
     * Returns OK even without a connection; Play Billing returns SERVICE_DISCONNECTED from
     * launchBillingFlow when the client is not ready.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "The user cancelled the purchase (stand-in)"), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        synchronized (recordedPurchases) {
            for (Purchase purchase : recordedPurchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static synchronized Properties catalogue() {
        if (catalogue == null) {
            Properties loaded = new Properties();
            try (InputStream in = BillingClient.class.getResourceAsStream(CATALOGUE)) {
                if (in == null) {
                    Log.w("BillingClient", "stand-in billing catalogue " + CATALOGUE + " is not on the class path");
                } else {
                    loaded.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            catalogue = loaded;
        }
        return catalogue;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** enablePendingPurchases(), the app's obfuscated name; nothing to enable here. */
        public Builder b() {
            return this;
        }

        public BillingClient build() {
            // A null listener still builds a client here; Play Billing's build throws without a
            // purchases-updated listener.
            return new BillingClient(listener);
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }
}
