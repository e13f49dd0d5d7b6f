// Stand-in for Play Billing's ProductDetails: one subscription from the stand-in catalogue with a
// single offer of a single pricing phase. Getters carry the app's obfuscated names:
// a = description, b = name (title), d = product id, f = getSubscriptionOfferDetails.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String title;
    private final String description;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String title, String description, String offerToken, PricingPhase phase) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.offers = Collections.singletonList(new SubscriptionOfferDetails(offerToken, phase));
    }

    public String a() {
        return description;
    }

    public String b() {
        return title;
    }

    public String d() {
        return productId;
    }

    public List<SubscriptionOfferDetails> f() {
        return offers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    /** a and b both answer the offer token (the app reads it under both names); c = getPricingPhases. */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String a() {
            return offerToken;
        }

        public String b() {
            return offerToken;
        }

        public PricingPhases c() {
            return pricingPhases;
        }
    }

    /** a = getPricingPhaseList. */
    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> a() {
            return phases;
        }
    }

    /** a = billing period (ISO 8601, e.g. P3M), b = formatted price, c = price in micros, d = currency code. */
    public static final class PricingPhase {
        private final String billingPeriod;
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(String billingPeriod, String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.billingPeriod = billingPeriod;
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String a() {
            return billingPeriod;
        }

        public String b() {
            return formattedPrice;
        }

        public long c() {
            return priceAmountMicros;
        }

        public String d() {
            return priceCurrencyCode;
        }
    }
}
