/*
 * Parses the JSON strings the bridge receives into product identifier lists, purchase parameters
 * and purchase details, and builds error records for reporting. Each parsing entry point goes
 * through parseJson, which rejects blank or malformed input, and then reads fields with helpers
 * that treat a missing or JSON null field as absent and throw BillingException with INVALID_JSON
 * when the type is wrong. The require variants turn absence into a BillingException carrying a
 * caller-chosen code. Strings are trimmed everywhere, and blank ones count as absent.
 */
package iap;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Holds only static members and nested types.
 */
abstract class PlayBillingParser {
    /**
     * code is a machine-readable error code and the message is human text; the bridge copies both
     * into an ErrorInfo via createError.
     */
    static final class BillingException extends Exception {
        final String code;

        BillingException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class ErrorInfo {
        final String code;
        final String details;
        final String message;
        final String source;

        /**
         * Parameter order puts source first, unlike createError, which fills source itself.
         */
        ErrorInfo(String source, String code, String message, String details) {
            this.source = source;
            this.code = code;
            this.message = message;
            this.details = details;
        }

        /**
         * The details key is always written. When there is no details text, JsonNull.INSTANCE is stored under
         * it instead of a string.
         */
        JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("source", this.source);
            jsonObject.addProperty("code", this.code);
            jsonObject.addProperty("message", this.message);
            String value = this.details;
            if (value == null) {
                jsonObject.add("details", JsonNull.INSTANCE);
            } else {
                jsonObject.addProperty("details", value);
            }
            return jsonObject;
        }
    }

    /**
     * isConsumable is a Boolean object, but parsePurchase only builds this with a non-null value.
     */
    static final class PurchaseDetails {
        final Boolean isConsumable;
        final String productId;
        final String purchaseToken;

        PurchaseDetails(String productId, String purchaseToken, Boolean isConsumable) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.isConsumable = isConsumable;
        }
    }

    static final class PurchaseParam {
        final String applicationUserName;
        final String oldProductId;
        final String oldPurchaseToken;
        final String obfuscatedProfileId;
        final String offerToken;
        final String productId;
        final String productType;
        final String replacementMode;

        PurchaseParam(String productId, String productType, String offerToken, String applicationUserName, String obfuscatedProfileId, String oldProductId, String oldPurchaseToken, String replacementMode) {
            this.productId = productId;
            this.productType = productType;
            this.offerToken = offerToken;
            this.applicationUserName = applicationUserName;
            this.obfuscatedProfileId = obfuscatedProfileId;
            this.oldProductId = oldProductId;
            this.oldPurchaseToken = oldPurchaseToken;
            this.replacementMode = replacementMode;
        }
    }

    /**
     * Every error built here carries the source "google_play".
     */
    static ErrorInfo createError(String code, String message, String details) {
        return new ErrorInfo("google_play", code, message, details);
    }

    private static Boolean readBoolean(JsonObject jsonObject, String key) throws BillingException {
        JsonElement element = jsonObject.get(key);
        // A missing key and an explicit JSON null are treated the same, making the field optional.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Only a JSON boolean is accepted; the string "true" or the number 1 throws INVALID_JSON.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return Boolean.valueOf(element.getAsBoolean());
        }
        throw new BillingException("INVALID_JSON", key + " must be a boolean.");
    }

    private static JsonObject readObject(JsonObject jsonObject, String key) throws BillingException {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        throw new BillingException("INVALID_JSON", key + " must be a JSON object.");
    }

    private static String readString(JsonObject jsonObject, String key) throws BillingException {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Only JSON strings are accepted, so 42 throws; a string of only spaces trims to null and
        // counts as absent.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return trimToNull(element.getAsString());
        }
        throw new BillingException("INVALID_JSON", key + " must be a string.");
    }

    static PurchaseDetails parsePurchase(String json) throws BillingException {
        JsonObject root = parseObject(json, "INVALID_PURCHASE", "PurchaseDetails must be a JSON object.");
        String productId = readString(root, "productId");
        // "productId" is tried first and "productID" is the required fallback, so a missing id
        // reports "productID is required."; a blank productId also falls through to the fallback.
        if (productId == null) {
            productId = requireString(root, "productID", "MISSING_PRODUCT_ID");
        }
        // A missing verificationData object and a missing serverVerificationData string both
        // report MISSING_PURCHASE_TOKEN.
        String purchaseToken = requireString(requireObject(root, "verificationData", "MISSING_PURCHASE_TOKEN"), "serverVerificationData", "MISSING_PURCHASE_TOKEN");
        JsonObject platformSpecific = readObject(root, "platformSpecific");
        // A missing platformSpecific or missing flag leads to MISSING_CONSUMABLE_FLAG below, but a
        // non-boolean flag throws INVALID_JSON here first.
        Boolean isConsumable = platformSpecific == null ? null : readBoolean(platformSpecific, "isConsumable");
        if (isConsumable != null) {
            return new PurchaseDetails(productId, purchaseToken, isConsumable);
        }
        throw new BillingException("MISSING_CONSUMABLE_FLAG", "platformSpecific.isConsumable is required to complete a purchase.");
    }

    private static JsonElement parseJson(String json) throws BillingException {
        // Blank input such as "   " fails here with a "required" message instead of reaching the
        // parser.
        if (trimToNull(json) == null) {
            throw new BillingException("INVALID_JSON", "JSON input is required.");
        }
        try {
            // Gson reports syntax errors as RuntimeExceptions, which are mapped to INVALID_JSON.
            return JsonParser.parseString(json);
        } catch (RuntimeException unused) {
            throw new BillingException("INVALID_JSON", "JSON input is malformed.");
        }
    }

    /**
     * Valid JSON of the wrong shape, such as an array, gets the caller's code rather than
     * INVALID_JSON.
     */
    private static JsonObject parseObject(String json, String errorCode, String errorMessage) throws BillingException {
        JsonElement root = parseJson(json);
        if (root.isJsonObject()) {
            return root.getAsJsonObject();
        }
        throw new BillingException(errorCode, errorMessage);
    }

    static List parseProductIds(String json) throws BillingException {
        JsonElement root = parseJson(json);
        if (!root.isJsonArray()) {
            throw new BillingException("INVALID_PRODUCT_IDS", "Product identifiers must be a JSON array.");
        }
        // The set drops duplicates while keeping first-seen order: [" a ", "b", "a", ""] gives
        // ["a", "b"].
        LinkedHashSet productIds = new LinkedHashSet();
        Iterator<JsonElement> it = root.getAsJsonArray().iterator();
        while (it.hasNext()) {
            JsonElement next = it.next();
            // One non-string element, such as null or a number, rejects the whole array.
            if (next == null || next.isJsonNull() || !next.isJsonPrimitive() || !next.getAsJsonPrimitive().isString()) {
                throw new BillingException("INVALID_PRODUCT_IDS", "Each product identifier must be a string.");
            }
            String productId = trimToNull(next.getAsString());
            if (productId != null) {
                productIds.add(productId);
            }
        }
        // An array of only blank strings, such as ["", " "], ends up empty and fails with
        // EMPTY_PRODUCT_IDS.
        if (!productIds.isEmpty()) {
            return new ArrayList(productIds);
        }
        throw new BillingException("EMPTY_PRODUCT_IDS", "At least one product identifier is required.");
    }

    static PurchaseParam parsePurchaseParam(String json) throws BillingException {
        String replacementMode;
        JsonObject root = parseObject(json, "INVALID_PURCHASE_PARAM", "PurchaseParam must be a JSON object.");
        JsonObject productDetails = requireObject(root, "productDetails", "MISSING_PRODUCT_DETAILS");
        String productId = requireString(productDetails, "id", "MISSING_PRODUCT_ID");
        JsonObject platformSpecific = readObject(productDetails, "platformSpecific");
        // productDetails.platformSpecific.productType takes precedence over
        // productDetails.productType.
        String productType = platformSpecific == null ? null : readString(platformSpecific, "productType");
        if (productType == null) {
            productType = readString(productDetails, "productType");
        }
        // Store-neutral product types are mapped onto Google Play's "subs" and "inapp".
        if ("autoRenewable".equals(productType) || "nonRenewable".equals(productType)) {
            productType = "subs";
        } else if ("consumable".equals(productType) || "nonConsumable".equals(productType)) {
            productType = "inapp";
        } else if (!"inapp".equals(productType) && !"subs".equals(productType)) {
            throw new BillingException("INVALID_PRODUCT_TYPE", "productType must be either inapp or subs.");
        }
        // Holds only "inapp" or "subs" from here on.
        String playProductType = productType;
        // Root-level offerToken wins over productDetails.platformSpecific.offerToken.
        String offerToken = readString(root, "offerToken");
        if (offerToken == null && platformSpecific != null) {
            offerToken = readString(platformSpecific, "offerToken");
        }
        String obfuscatedProfileId = readString(root, "obfuscatedProfileId");
        if (obfuscatedProfileId != null) {
            // Length is measured after trimming: 64 characters pass, 65 fail.
            validateMaxLength(obfuscatedProfileId, "INVALID_OBFUSCATED_PROFILE_ID", "obfuscatedProfileId");
        }
        String applicationUserName = readString(root, "applicationUserName");
        if (applicationUserName != null) {
            validateMaxLength(applicationUserName, "INVALID_APPLICATION_USER_NAME", "applicationUserName");
            if (obfuscatedProfileId == null) {
                obfuscatedProfileId = applicationUserName;
            }
        }
        JsonObject changeSubscriptionParam = readObject(root, "changeSubscriptionParam");
        String oldProductId = null;
        String oldPurchaseToken = null;
        // The change-subscription block is optional, but once present the old product and token
        // are required; the old product is read only under the "productID" spelling.
        if (changeSubscriptionParam != null) {
            JsonObject oldPurchaseDetails = requireObject(changeSubscriptionParam, "oldPurchaseDetails", "MISSING_OLD_PURCHASE_DETAILS");
            oldProductId = requireString(oldPurchaseDetails, "productID", "MISSING_OLD_PRODUCT_ID");
            oldPurchaseToken = requireString(requireObject(oldPurchaseDetails, "verificationData", "MISSING_OLD_PURCHASE_TOKEN"), "serverVerificationData", "MISSING_OLD_PURCHASE_TOKEN");
            // replacementMode stays optional and is kept as a trimmed string without checking its
            // value.
            replacementMode = readString(changeSubscriptionParam, "replacementMode");
        } else {
            replacementMode = null;
        }
        return new PurchaseParam(productId, playProductType, offerToken, applicationUserName, obfuscatedProfileId, oldProductId, oldPurchaseToken, replacementMode);
    }

    private static JsonObject requireObject(JsonObject jsonObject, String key, String errorCode) throws BillingException {
        JsonObject value = readObject(jsonObject, key);
        if (value != null) {
            return value;
        }
        // The message names the key, e.g. a missing id yields MISSING_PRODUCT_ID with "id is
        // required."
        throw new BillingException(errorCode, key + " is required.");
    }

    private static String requireString(JsonObject jsonObject, String key, String errorCode) throws BillingException {
        String value = readString(jsonObject, key);
        if (value != null) {
            return value;
        }
        throw new BillingException(errorCode, key + " is required.");
    }

    private static String trimToNull(String str) {
        if (str == null) {
            return null;
        }
        // String.trim strips leading and trailing characters up to U+0020, including tabs and
        // newlines.
        String trimmed = str.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed;
    }

    private static void validateMaxLength(String value, String errorCode, String fieldName) throws BillingException {
        // length() counts UTF-16 units, so characters outside the Basic Multilingual Plane count
        // as two toward the limit.
        if (value.length() <= 64) {
            return;
        }
        throw new BillingException(errorCode, fieldName + " must be 64 characters or fewer.");
    }
}
