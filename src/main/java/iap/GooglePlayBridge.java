/*
 * Turns JSON-string billing requests into calls on a BillingManager and passes its results to a
 * Callbacks listener. Each request method that takes JSON parses it with PlayBillingParser first;
 * a BillingException is reported through onOperationFailure under the same requestId and operation
 * name, and the connector is not called. The bridge registers itself as the connector's
 * BillingListener, so success, failure and purchase-update events flow back through its overriding
 * methods to the listener. start and resume both open the connection and then refresh unfinished
 * purchases, in that order.
 */
package iap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import android.app.Activity;
import android.content.Context;

public final class GooglePlayBridge implements BillingManager.BillingListener {
    private final Callbacks listener;
    private final BillingManager connector;

    public GooglePlayBridge(Context context, Callbacks listener) {
        this.listener = listener;
        // The bridge hands itself to the connector as its listener; listener is assigned first, so
        // it is already set once the connector holds this reference.
        this.connector = new BillingManager(context, this);
    }

    /**
     * Receives every result the bridge produces; errors always arrive as JsonObject with source,
     * code, message and details keys.
     */
    public interface Callbacks {
        void onOperationSuccess(String requestId, String operation, JsonElement payload);

        void onOperationError(String requestId, String operation, JsonObject error);

        void onPurchaseUpdates(JsonArray updates);
    }

    public void queryProducts(String requestId, String productIdsJson) {
        try {
            connector.queryProductDetails(requestId, PlayBillingParser.parseProductIds(productIdsJson));
        } catch (PlayBillingParser.BillingException exception) {
            // The raw input is kept as the error details, e.g. "[]" fails with EMPTY_PRODUCT_IDS
            // and details "[]".
            onOperationFailure(requestId, "queryProductDetails", PlayBillingParser.createError(exception.code, exception.getMessage(), productIdsJson));
        }
    }

    public void buy(String requestId, String purchaseParamJson, boolean consumable, Activity activity) {
        // Computed up front so that both the missing-activity error and parse errors report the
        // same operation name.
        String operation = purchaseMethodName(consumable);
        // Checked before parsing, so a null activity yields ACTIVITY_UNAVAILABLE with null details
        // even when the JSON is also invalid.
        if (activity == null) {
            onOperationFailure(requestId, operation, PlayBillingParser.createError("ACTIVITY_UNAVAILABLE", "AppActivity is required to launch the Google Play purchase flow.", null));
            return;
        }
        try {
            PlayBillingParser.PurchaseParam purchase = PlayBillingParser.parsePurchaseParam(purchaseParamJson);
            connector.launchPurchaseFlow(requestId, purchase, consumable, activity);
        } catch (PlayBillingParser.BillingException exception) {
            onOperationFailure(requestId, operation, PlayBillingParser.createError(exception.code, exception.getMessage(), purchaseParamJson));
        }
    }

    public void queryPurchases(String requestId) {
        connector.restorePurchases(requestId);
    }

    public void completePurchase(String requestId, String purchaseJson) {
        try {
            connector.completePurchase(requestId, PlayBillingParser.parsePurchase(purchaseJson));
        } catch (PlayBillingParser.BillingException exception) {
            onOperationFailure(requestId, "completePurchase", PlayBillingParser.createError(exception.code, exception.getMessage(), purchaseJson));
        }
    }

    public void getCountryCode(String requestId) {
        connector.getCountryCode(requestId);
    }

    public void checkAvailability(String requestId) {
        connector.checkAvailability(requestId);
    }

    public void endConnection() {
        connector.disconnect();
    }

    /**
     * start and resume run the same two steps: connect, then refresh unfinished purchases.
     */
    public void start() {
        connector.startConnection();
        connector.refreshUnfinishedPurchases();
    }

    public void resume() {
        connector.startConnection();
        connector.refreshUnfinishedPurchases();
    }

    public void showCodeRedemption(String requestId) {
        // Never reaches the connector; the error is already a JsonObject, so it goes straight to
        // the listener rather than through onOperationFailure.
        listener.onOperationError(requestId, "presentCodeRedemptionSheet", unsupportedCodeRedemption());
    }

    @Override
    public void onPurchaseUpdates(JsonArray updates) {
        listener.onPurchaseUpdates(updates);
    }

    @Override
    public void onOperationSuccess(String requestId, String operation, JsonElement payload) {
        listener.onOperationSuccess(requestId, operation, payload);
    }

    @Override
    public void onOperationFailure(String requestId, String operation, PlayBillingParser.ErrorInfo error) {
        // ErrorInfo is turned into JSON here, so Callbacks only ever receives JsonObject errors.
        listener.onOperationError(requestId, operation, error.toJson());
    }

    private String purchaseMethodName(boolean consumable) {
        return consumable ? "buyConsumable" : "buyNonConsumable";
    }

    static JsonObject unsupportedCodeRedemption() {
        return PlayBillingParser.createError(
                "UNSUPPORTED",
                "Code redemption sheets are only available on iOS 14 and later.",
                null).toJson();
    }
}
