// Stand-in for Play Billing's ProductDetails (com.android.billingclient.api, not on Maven Central), members under the
// letters the app calls: d() = product id, g() = title, a() = description, c() = one-time offers, f() = subscription
// offers, with the offer and pricing-phase classes below. Built with plain constructors by a test that sells something.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    final String productId;
    final String productType;
    private final String title;
    private final String description;
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    /** productType is "inapp" (one-time offers) or "subs" (subscription offers); the other list is null. */
    public ProductDetails(String productId, String productType, String title, String description,
            List<OneTimePurchaseOfferDetails> oneTimeOffers, List<SubscriptionOfferDetails> subscriptionOffers) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimeOffers = oneTimeOffers;
        this.subscriptionOffers = subscriptionOffers;
    }

    public String d() {
        return productId;
    }

    public String g() {
        return title;
    }

    public String a() {
        return description;
    }

    public List<OneTimePurchaseOfferDetails> c() {
        return oneTimeOffers;
    }

    public List<SubscriptionOfferDetails> f() {
        return subscriptionOffers;
    }

    /** a() formatted price, b() offer id, c() tags, d() offer token, e() micros, f() currency, g() purchase option id. */
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String offerId;
        private final List<String> offerTags;
        private final String offerToken;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String purchaseOptionId;

        public OneTimePurchaseOfferDetails(String formattedPrice, String offerId, List<String> offerTags,
                String offerToken, long priceAmountMicros, String priceCurrencyCode, String purchaseOptionId) {
            this.formattedPrice = formattedPrice;
            this.offerId = offerId;
            this.offerTags = offerTags;
            this.offerToken = offerToken;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.purchaseOptionId = purchaseOptionId;
        }

        public String a() {
            return formattedPrice;
        }

        public String b() {
            return offerId;
        }

        public List<String> c() {
            return offerTags;
        }

        public String d() {
            return offerToken;
        }

        public long e() {
            return priceAmountMicros;
        }

        public String f() {
            return priceCurrencyCode;
        }

        public String g() {
            return purchaseOptionId;
        }
    }

    /** a() base plan id, b() offer id, c() tags, d() offer token, e() pricing phases. */
    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final List<String> offerTags;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        public SubscriptionOfferDetails(String basePlanId, String offerId, List<String> offerTags, String offerToken,
                PricingPhases pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerTags = offerTags;
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String a() {
            return basePlanId;
        }

        public String b() {
            return offerId;
        }

        public List<String> c() {
            return offerTags;
        }

        public String d() {
            return offerToken;
        }

        public PricingPhases e() {
            return pricingPhases;
        }
    }

    /** a() the phases, in order. */
    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        public PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> a() {
            return phases;
        }
    }

    /** a() cycle count, b() period, c() formatted price, d() micros, e() currency, f() recurrence mode. */
    public static final class PricingPhase {
        private final int billingCycleCount;
        private final String billingPeriod;
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final int recurrenceMode;

        public PricingPhase(int billingCycleCount, String billingPeriod, String formattedPrice,
                long priceAmountMicros, String priceCurrencyCode, int recurrenceMode) {
            this.billingCycleCount = billingCycleCount;
            this.billingPeriod = billingPeriod;
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.recurrenceMode = recurrenceMode;
        }

        public int a() {
            return billingCycleCount;
        }

        public String b() {
            return billingPeriod;
        }

        public String c() {
            return formattedPrice;
        }

        public long d() {
            return priceAmountMicros;
        }

        public String e() {
            return priceCurrencyCode;
        }

        public int f() {
            return recurrenceMode;
        }
    }
}
