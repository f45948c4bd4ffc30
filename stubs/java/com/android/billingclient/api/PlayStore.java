// Stand-in for the Play Store side of Play Billing (com.android.billingclient.api, not on Maven Central): what is sold,
// what the user owns, how a purchase flow ends and the store country. Unpaid unless a test's own call says otherwise:
// nothing sold, nothing owned, every flow cancelled by the user, no billing config.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_NOT_OWNED = 8;

    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<String> ownedTypes = new ArrayList<>();
    private static BillingResult flowResult;
    private static List<Purchase> flowPurchases;
    private static String country;

    private PlayStore() {
    }

    /** Test only: puts a product on sale. */
    public static synchronized void addProduct(ProductDetails product) {
        products.add(product);
    }

    /** Test only: the user owns this purchase of a product of that type ("inapp" or "subs"). */
    public static synchronized void addOwned(String productType, Purchase purchase) {
        owned.add(purchase);
        ownedTypes.add(productType);
    }

    /** Test only: the next launched flow ends with this code and these purchases; on OK they become owned. */
    public static synchronized void setPurchaseOutcome(int responseCode, List<Purchase> purchases) {
        flowResult = new BillingResult(responseCode, "");
        flowPurchases = purchases;
    }

    /** Test only: the billing config becomes available with this country. */
    public static synchronized void setCountry(String countryCode) {
        country = countryCode;
    }

    /** Test only: back to unpaid. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        ownedTypes.clear();
        flowResult = null;
        flowPurchases = null;
        country = null;
    }

    static synchronized List<ProductDetails> find(List<QueryProductDetailsParams.Product> wanted) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product want : wanted) {
            for (ProductDetails product : products) {
                if (product.productId.equals(want.productId) && product.productType.equals(want.productType)) {
                    found.add(product);
                }
            }
        }
        return found;
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (int i = 0; i < owned.size(); i++) {
            if (ownedTypes.get(i).equals(productType)) {
                found.add(owned.get(i));
            }
        }
        return found;
    }

    /** How a flow for that product type ends: the outcome a test set, once, else cancelled by the user. */
    static synchronized Runnable endFlow(String productType, PurchasesUpdatedListener listener) {
        BillingResult result = flowResult == null ? new BillingResult(USER_CANCELED, "User canceled.") : flowResult;
        List<Purchase> purchases = flowPurchases;
        flowResult = null;
        flowPurchases = null;
        if (result.getResponseCode() == OK && purchases != null) {
            for (Purchase purchase : purchases) {
                addOwned(productType, purchase);
            }
        }
        return () -> listener.onPurchasesUpdated(result, purchases);
    }

    static synchronized BillingResult consume(String purchaseToken) {
        int i = indexOf(purchaseToken);
        if (i < 0) {
            return new BillingResult(ITEM_NOT_OWNED, "Item not owned.");
        }
        owned.remove(i);
        ownedTypes.remove(i);
        return new BillingResult(OK, "");
    }

    static synchronized BillingResult acknowledge(String purchaseToken) {
        int i = indexOf(purchaseToken);
        if (i < 0) {
            return new BillingResult(ITEM_NOT_OWNED, "Item not owned.");
        }
        try {
            Purchase purchase = owned.get(i);
            owned.set(i, new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), purchase.getSignature()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(OK, "");
    }

    static synchronized String country() {
        return country;
    }

    private static int indexOf(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }
}
