/*
 * Exposes static in-app purchase entry points to Cocos and forwards each one to the
 * GooglePlayBridge owned by the live service instance. Every operation is keyed by a request ID;
 * the bridge reports back through the Callbacks methods, and each outcome is posted on the iap
 * channel as an operation_result envelope carrying requestId, operation, success and either result
 * or error. Purchase changes not tied to a request are posted as purchase_updated. Calls made
 * before init or after onDestroy get a NOT_INITIALIZED error instead of reaching the bridge.
 */
package org.cocos2dx.javascript.sdkservice;

import iap.GooglePlayBridge;

import bridge.CocosMessageBridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;

import android.content.Context;
import android.util.Log;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.service.SDKClass;

public class InAppPurchaseService extends SDKClass implements GooglePlayBridge.Callbacks {
    private static final String TAG = InAppPurchaseService.class.getSimpleName();
    private static final String SERVICE = "iap";
    private static final String TYPE_OPERATION_RESULT = "operation_result";
    private static final String TYPE_PURCHASE_UPDATED = "purchase_updated";

    /**
     * Static handle for the static entry points; set in init and cleared in onDestroy only while
     * it still refers to that instance.
     */
    private static volatile InAppPurchaseService instance;
    /**
     * Volatile so static calls on other threads see the bridge created in init and the null
     * written by onDestroy.
     */
    private volatile GooglePlayBridge service;

    @Override
    public void init(Context context) {
        super.init(context);
        instance = this;
        service = new GooglePlayBridge(context, this);
        service.start();
    }

    @Override
    public void onResume() {
        // Copied to a local so a concurrent onDestroy cannot null it between the check and the
        // call.
        GooglePlayBridge current = service;
        if (current != null) current.resume();
    }

    @Override
    public void onDestroy() {
        GooglePlayBridge current = service;
        // Cleared before endConnection so static calls arriving during teardown already find no
        // service and post NOT_INITIALIZED.
        service = null;
        if (current != null) current.endConnection();
        // The check keeps a newer instance that already replaced the static handle from being
        // cleared.
        if (instance == this) instance = null;
    }

    public static void isAvailable(String requestId) {
        GooglePlayBridge current = requireService(requestId, "isAvailable");
        if (current != null) current.checkAvailability(requestId);
    }

    public static void queryProductDetails(String requestId, String rawProductIds) {
        GooglePlayBridge current = requireService(requestId, "queryProductDetails");
        if (current != null) current.queryProducts(requestId, rawProductIds);
    }

    public static void buyConsumable(String requestId, String productId) {
        buy(requestId, productId, true);
    }

    public static void buyNonConsumable(String requestId, String productId) {
        buy(requestId, productId, false);
    }

    public static void restorePurchases(String requestId, String rawOptions) {
        GooglePlayBridge current = requireService(requestId, "restorePurchases");
        if (current != null) current.queryPurchases(requestId);
    }

    public static void completePurchase(String requestId, String rawPayload) {
        GooglePlayBridge current = requireService(requestId, "completePurchase");
        if (current != null) current.completePurchase(requestId, rawPayload);
    }

    public static void countryCode(String requestId) {
        GooglePlayBridge current = requireService(requestId, "countryCode");
        if (current != null) current.getCountryCode(requestId);
    }

    public static void presentCodeRedemptionSheet(String requestId) {
        // Skips requireService, so a missing bridge is reported here as UNSUPPORTED rather than
        // NOT_INITIALIZED.
        InAppPurchaseService current = instance;
        GooglePlayBridge bridge = current == null ? null : current.service;
        if (bridge == null) {
            postOperationError(requestId, "presentCodeRedemptionSheet", errorJson(
                    "UNSUPPORTED",
                    "Code redemption sheets are only available on iOS 14 and later.",
                    null
            ));
            return;
        }
        bridge.showCodeRedemption(requestId);
    }

    /**
     * Shared by both buy entry points; the consumable flag picks the operation name reported in
     * results and is passed on to the bridge.
     */
    private static void buy(String requestId, String productId, boolean consumable) {
        String operation = consumable ? "buyConsumable" : "buyNonConsumable";
        GooglePlayBridge current = requireService(requestId, operation);
        if (current == null) return;
        AppActivity activity = currentActivity();
        if (activity == null) {
            postOperationError(requestId, operation, errorJson(
                    "ACTIVITY_UNAVAILABLE",
                    "AppActivity is required to launch the Google Play purchase flow.",
                    null
            ));
            return;
        }
        // The Google Play purchase flow is launched on the UI thread with the resolved activity.
        activity.runOnUiThread(() ->
                current.buy(requestId, productId, consumable, activity));
    }

    /**
     * Returns the live bridge, or posts a NOT_INITIALIZED operation_result and returns null;
     * callers must stop on null because the error has already been sent.
     */
    private static GooglePlayBridge requireService(String requestId, String operation) {
        InAppPurchaseService current = instance;
        GooglePlayBridge bridge = current == null ? null : current.service;
        if (bridge != null) return bridge;
        Log.w(TAG, operation + " called before InAppPurchaseService is initialized.");
        postOperationError(requestId, operation, errorJson(
                "NOT_INITIALIZED",
                "InAppPurchaseService is not initialized.",
                null
        ));
        return null;
    }

    private static AppActivity currentActivity() {
        // Tries AppActivity's static context first, then the SDKWrapper context; anything that is
        // not an AppActivity yields null.
        Context current = AppActivity.getContext();
        if (!(current instanceof AppActivity) && SDKWrapper.getInstance() != null) {
            current = SDKWrapper.getInstance().getContext();
        }
        return current instanceof AppActivity ? (AppActivity) current : null;
    }

    @Override
    public void onOperationSuccess(String requestId, String operation, JsonElement result) {
        postOperationResult(requestId, operation, true, result, null);
    }

    @Override
    public void onOperationError(String requestId, String operation, JsonObject error) {
        postOperationError(requestId, operation, error);
    }

    /**
     * Not tied to any request, so the purchases are posted without a requestId under
     * purchase_updated.
     */
    @Override
    public void onPurchaseUpdates(JsonArray purchases) {
        JsonObject envelope = new JsonObject();
        envelope.add("purchases", purchases);
        CocosMessageBridge.postMessage(SERVICE, TYPE_PURCHASE_UPDATED, envelope);
    }

    private static void postOperationResult(
            String requestId,
            String operation,
            boolean success,
            JsonElement result,
            JsonObject error
    ) {
        JsonObject envelope = operationResultPayload(
                requestId,
                operation,
                success,
                result,
                error
        );
        CocosMessageBridge.postMessage(SERVICE, TYPE_OPERATION_RESULT, envelope);
    }

    static JsonObject operationResultPayload(
            String requestId,
            String operation,
            boolean success,
            JsonElement result,
            JsonObject error
    ) {
        // Null requestId or operation become empty strings; a success envelope always has a result
        // key (JsonNull when none was given) and a failure envelope always has an error, with an
        // UNKNOWN error filled in when none was supplied.
        JsonObject envelope = new JsonObject();
        envelope.addProperty("requestId", requestId == null ? "" : requestId);
        envelope.addProperty("operation", operation == null ? "" : operation);
        envelope.addProperty("success", success);
        if (success) {
            envelope.add("result", result == null ? JsonNull.INSTANCE : result);
        } else {
            envelope.add("error", error == null ? errorJson(
                    "UNKNOWN",
                    "Unknown in-app purchase error.",
                    null
            ) : error);
        }
        return envelope;
    }

    private static void postOperationError(String requestId, String operation, JsonObject error) {
        postOperationResult(requestId, operation, false, null, error);
    }

    /**
     * Every error object has the same four keys, with source fixed to google_play and details
     * written as JSON null when not given.
     */
    private static JsonObject errorJson(String code, String message, String details) {
        JsonObject result = new JsonObject();
        result.addProperty("source", "google_play");
        result.addProperty("code", code);
        result.addProperty("message", message);
        if (details == null) {
            result.add("details", JsonNull.INSTANCE);
        } else {
            result.addProperty("details", details);
        }
        return result;
    }
}
