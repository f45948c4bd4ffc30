// Stand-in for Play Billing's Purchase (com.android.billingclient.api, not on Maven Central), read from its JSON like
// the real public constructor; getPurchaseState() is 1 purchased, 2 pending.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    /** Keys: orderId, packageName, productIds (array), purchaseState, purchaseTime, purchaseToken, acknowledged,
     *  autoRenewing, obfuscatedAccountId, obfuscatedProfileId. */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = json.optString("obfuscatedAccountId", null);
        String profileId = json.optString("obfuscatedProfileId", null);
        return accountId == null && profileId == null ? null : new AccountIdentifiers(accountId, profileId);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPackageName() {
        return json.optString("packageName", null);
    }

    /**
     * Reads only the productIds array, where Play Billing also falls back to a single productId
     * key.
     */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    /**
     * Returns the raw JSON value, 0 when absent, where Play Billing maps a stored 4 to 2 (pending)
     * and any other value to 1.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }
}
