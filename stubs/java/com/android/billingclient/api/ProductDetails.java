// Stand-in for Play Billing's ProductDetails (com.android.billingclient.api, not on Maven Central), with the offer and
// pricing-phase classes below. Built with plain constructors by a test that sells something.
package com.android.billingclient.api;

import java.util.List;

/**
 * Keeps each value exactly as a test passes it, where Play Billing reads them all from the store's
 * product JSON; nothing checks that productType matches the offer list given, and there is no
 * getProductType or getName, though Play Billing's class has both.
 */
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

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimeOffers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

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

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferId() {
            return offerId;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getPurchaseOptionId() {
            return purchaseOptionId;
        }
    }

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

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    /** The phases, in order. */
    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        public PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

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

        public int getBillingCycleCount() {
            return billingCycleCount;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }
    }
}
