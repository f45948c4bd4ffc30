// Stand-in for Play Billing's Purchase (com.android.billingclient.api, not on Maven Central), read from its JSON like
// the real public constructor; members under the letters the app calls: a() account ids, b() order id, c() JSON,
// d() package, e() product ids, f() state (1 purchased, 2 pending), g() time, h() token, i() signature,
// j() acknowledged, k() auto-renewing.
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

    public AccountIdentifiers a() {
        String accountId = json.optString("obfuscatedAccountId", null);
        String profileId = json.optString("obfuscatedProfileId", null);
        return accountId == null && profileId == null ? null : new AccountIdentifiers(accountId, profileId);
    }

    public String b() {
        return json.optString("orderId", null);
    }

    public String c() {
        return originalJson;
    }

    public String d() {
        return json.optString("packageName", null);
    }

    public List<String> e() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    public int f() {
        return json.optInt("purchaseState");
    }

    public long g() {
        return json.optLong("purchaseTime");
    }

    public String h() {
        return json.optString("purchaseToken", null);
    }

    public String i() {
        return signature;
    }

    public boolean j() {
        return json.optBoolean("acknowledged");
    }

    public boolean k() {
        return json.optBoolean("autoRenewing");
    }

    /** a() obfuscated account id, b() obfuscated profile id. */
    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;
        private final String obfuscatedProfileId;

        AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public String a() {
            return obfuscatedAccountId;
        }

        public String b() {
            return obfuscatedProfileId;
        }
    }
}
