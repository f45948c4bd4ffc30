/*
 * Drives the game's purchase calls end to end. Each test starts the app through Launcher, invokes
 * a static method on the purchase service over the JavaScript bridge, and reads back the JSON
 * messages the app posts to the script side. PlayStore is reset before each test, then given
 * products, owned purchases, a purchase outcome or a country to shape what billing returns. Every
 * call carries a request id as its first argument and is answered by an 'operation_result' echoing
 * that id and the method name; purchase changes arrive separately as 'purchase_updated'. Messages
 * wait in a shared list until next() claims the oldest one of the type it asks for.
 */
package iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import launcher.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase jobs through the game's calls on the started app, with the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * Slash-separated class name, the form the bridge takes.
     */
    private static final String IAPS = "org/cocos2dx/javascript/sdkservice/InAppPurchaseService";
    /**
     * JNI-style method signature for one String argument returning void.
     */
    private static final String ONE = "(Ljava/lang/String;)V";
    /**
     * JNI-style method signature for two String arguments returning void.
     */
    private static final String TWO = "(Ljava/lang/String;Ljava/lang/String;)V";
    /**
     * Minimal purchase parameter: a product id and a game-side product type.
     */
    private static final String COINS = "{\"productDetails\":{\"id\":\"coins\",\"productType\":\"consumable\"}}";
    /**
     * Decoded messages that next() has not yet claimed.
     */
    private final List<JsonObject> messages = new ArrayList<>();
    private Launcher app;

    @Before
    public void unpaid() {
        // Clears the store so products, purchases and settings from an earlier test do not carry
        // over.
        PlayStore.reset();
    }

    private static Purchase purchase(String token, boolean acknowledged) throws Exception {
        // Builds a purchase record in state 1 for 'coins'. The app reports the given token as
        // serverVerificationData, and the acknowledged flag is taken as given.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.lanvilin.chineseworld\",\"productIds\":[\"coins\"],"
                + "\"purchaseState\":1,\"purchaseTime\":1700000000000,\"purchaseToken\":\"" + token + "\","
                + "\"acknowledged\":" + acknowledged + ",\"obfuscatedAccountId\":\"acc\"}", "sig");
    }

    private static void sellCoins() {
        // Lists 'coins' as a one-time 'inapp' product at $1.99, which is 1990000 micros, with
        // offer token 'offer-1'.
        PlayStore.addProduct(new ProductDetails("coins", "inapp", "Coins", "A bag", Collections.singletonList(
                new ProductDetails.OneTimePurchaseOfferDetails("$1.99", null, null, "offer-1", 1990000, "USD", null)),
                null));
    }

    private void collect(List<String> js) {
        for (String line : js) {
            // Each JS line has the form postMessage2Cocos(<literal>). 18 is the length of
            // 'postMessage2Cocos(', and the literal runs to the last ')'.
            String literal = line.substring(line.indexOf("postMessage2Cocos(") + 18, line.lastIndexOf(')'));
            // The literal is a JSON string whose content is itself JSON. It is parsed once to
            // unquote it and once more to get the object.
            messages.add(JsonParser.parseString(JsonParser.parseString(literal).getAsString()).getAsJsonObject());
        }
    }

    /** The next "iap" message of that type (waiting for it), as its data. */
    private JsonObject next(String type) {
        // Polls for up to five seconds, pumping the app for 20 ms between looks so that
        // asynchronous billing callbacks can post their messages.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; app.pump(20)) {
            collect(app.newJs());
            for (JsonObject message : messages) {
                if (message.get("type").getAsString().equals(type)) {
                    // Returning right after the removal means the for-each loop never continues
                    // over a changed list, which would throw ConcurrentModificationException.
                    messages.remove(message);
                    return message.getAsJsonObject("data");
                }
            }
        }
        throw new AssertionError("no " + type + " message");
    }

    private JsonObject call(String method, Object... args) throws Exception {
        // One argument selects the one-string signature; any other count uses the two-string one.
        app.call(IAPS, method, args.length == 1 ? ONE : TWO, args);
        JsonObject result = next("operation_result");
        // args[0] is the request id, which the result must echo.
        assertEquals(args[0], result.get("requestId").getAsString());
        assertEquals(method, result.get("operation").getAsString());
        return result;
    }

    private JsonObject error(String method, Object... args) throws Exception {
        JsonObject result = call(method, args);
        // Passing the full result as the assertion message shows what came back when success is
        // not false.
        assertEquals(result.toString(), false, result.get("success").getAsBoolean());
        return result.getAsJsonObject("error");
    }

    @Test
    public void lifecycleRefreshesUnfinishedPurchasesThenDisconnects() throws Exception {
        // One purchase is already acknowledged and one subscription is not, and only the
        // unacknowledged one is expected at startup.
        PlayStore.addOwned("inapp", purchase("done", true));
        PlayStore.addOwned("subs", purchase("open", false));
        app = Launcher.start();
        JsonObject update = next("purchase_updated");
        assertEquals(1, update.getAsJsonArray("purchases").size());
        JsonObject open = update.getAsJsonArray("purchases").get(0).getAsJsonObject();
        assertEquals("open", open.getAsJsonObject("verificationData").get("serverVerificationData").getAsString());
        // An unacknowledged purchase is reported with pendingCompletePurchase true.
        assertTrue(open.get("pendingCompletePurchase").getAsBoolean());
        messages.clear();
        PlayStore.addOwned("inapp", purchase("new", false));
        // A new unacknowledged purchase is added, then a pause and resume lead to another refresh
        // listing both open purchases.
        collect(app.run("pause"));
        collect(app.run("resume"));
        assertEquals(2, next("purchase_updated").getAsJsonArray("purchases").size());
        app.stop();
        // After stop, a call still gets an operation_result, failing with NOT_INITIALIZED.
        assertEquals("NOT_INITIALIZED", error("isAvailable", "r1").get("code").getAsString());
    }

    @Test
    public void isAvailableOnceConnected() throws Exception {
        app = Launcher.start();
        // The result is the JSON boolean true, compared through its text form.
        assertEquals("true", call("isAvailable", "r1").get("result").toString());
    }

    @Test
    public void queryProductDetailsFindsOnlyWhatIsSold() throws Exception {
        app = Launcher.start();
        // Ids are trimmed and deduplicated before the query, so ' vip' and the repeated 'coins'
        // give two not-found ids.
        assertEquals("{\"productDetails\":[],\"notFoundIDs\":[\"coins\",\"vip\"],\"error\":null}",
                call("queryProductDetails", "r1", "[\"coins\", \" vip\", \"coins\"]").get("result").toString());
        sellCoins();
        JsonObject result = call("queryProductDetails", "r2", "[\"coins\",\"vip\"]").getAsJsonObject("result");
        assertEquals("[\"vip\"]", result.get("notFoundIDs").toString());
        // The store's 'inapp' type is reported as nonConsumable. rawPrice is 1990000 micros
        // divided by a million, and currencySymbol repeats the currency code.
        assertEquals("{\"id\":\"coins\",\"productType\":\"nonConsumable\",\"title\":\"Coins\",\"description\":\"A bag\","
                + "\"price\":\"$1.99\",\"rawPrice\":1.99,\"currencyCode\":\"USD\",\"currencySymbol\":\"USD\","
                + "\"platformSpecific\":{\"platform\":\"google_play\",\"productType\":\"inapp\",\"offerId\":\"\","
                + "\"offerToken\":\"offer-1\",\"purchaseOptionId\":\"\",\"offerTags\":[]}}",
                result.getAsJsonArray("productDetails").get(0).toString());
        // A list of blank ids fails with EMPTY_PRODUCT_IDS and echoes the raw argument as details.
        JsonObject empty = error("queryProductDetails", "r3", "[\" \"]");
        assertEquals("EMPTY_PRODUCT_IDS", empty.get("code").getAsString());
        assertEquals("[\" \"]", empty.get("details").getAsString());
    }

    @Test
    public void buyUnpaidSellsNothing() throws Exception {
        app = Launcher.start();
        // A product the store does not list fails with PRODUCT_NOT_FOUND. A parameter without an
        // id fails with MISSING_PRODUCT_ID.
        assertEquals("PRODUCT_NOT_FOUND", error("buyConsumable", "r1", COINS).get("code").getAsString());
        assertEquals("MISSING_PRODUCT_ID",
                error("buyNonConsumable", "r2", "{\"productDetails\":{}}").get("code").getAsString());
    }

    @Test
    public void buyOfferedProductEndsCancelledByTheUser() throws Exception {
        sellCoins();
        app = Launcher.start();
        // The call result only says that the flow started; its outcome arrives as a
        // purchase_updated message.
        assertEquals("true", call("buyNonConsumable", "r1", COINS).get("result").toString());
        JsonObject update = next("purchase_updated").getAsJsonArray("purchases").get(0).getAsJsonObject();
        // With no outcome set on the store, the flow ends as 'canceled' with the error code
        // PURCHASE_ERROR.
        assertEquals("canceled", update.get("status").getAsString());
        assertEquals("PURCHASE_ERROR", update.getAsJsonObject("error").get("code").getAsString());
    }

    @Test
    public void buyPurchasedConsumableThenCompleteConsumesIt() throws Exception {
        sellCoins();
        // Response code 0 with one purchase makes the purchase flow succeed.
        PlayStore.setPurchaseOutcome(0, Collections.singletonList(purchase("tok", false)));
        app = Launcher.start();
        assertEquals("true", call("buyConsumable", "r1", COINS).get("result").toString());
        JsonObject bought = next("purchase_updated").getAsJsonArray("purchases").get(0).getAsJsonObject();
        // The original purchase JSON is embedded as a JSON string, so it is quoted once more.
        String json = new JsonPrimitive(purchase("tok", false).getOriginalJson()).toString();
        assertEquals("{\"purchaseID\":\"GPA.1\",\"productID\":\"coins\",\"verificationData\":{"
                + "\"localVerificationData\":" + json + ",\"serverVerificationData\":\"tok\",\"source\":\"google_play\"},"
                + "\"transactionDate\":\"1700000000000\",\"status\":\"purchased\",\"pendingCompletePurchase\":true,"
                + "\"error\":null,\"platformSpecific\":{\"orderId\":\"GPA.1\",\"packageName\":\"com.lanvilin.chineseworld\","
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"tok\",\"signature\":\"sig\",\"originalJson\":" + json
                + ",\"isAcknowledged\":false,\"isAutoRenewing\":false,\"purchaseState\":1,\"isConsumable\":true,"
                + "\"products\":[\"coins\"],\"appAccountToken\":\"acc\",\"obfuscatedProfileId\":\"\"}}", bought.toString());
        // Completing a consumable consumes it and records 'coins' in the consumable id set in
        // shared preferences.
        assertEquals("null", call("completePurchase", "r2", bought.toString()).get("result").toString());
        assertEquals(Collections.singleton("coins"), app.activity().getSharedPreferences("iap_product_types",
                Context.MODE_PRIVATE).getStringSet("consumable_product_ids", null));
        // A second completion fails: the store answers response code 8, and the details carry the
        // token as context.
        JsonObject again = error("completePurchase", "r3", bought.toString());
        assertEquals("COMPLETE_PURCHASE_FAILED", again.get("code").getAsString());
        assertEquals("responseCode=8, debugMessage=Item not owned., context=tok", again.get("details").getAsString());
    }

    @Test
    public void restoreThenCompleteAcknowledges() throws Exception {
        app = Launcher.start();
        // Restore answers null at once and posts the owned purchases separately, as an empty list
        // when nothing is owned.
        assertEquals("null", call("restorePurchases", "r1", "{}").get("result").toString());
        assertEquals("{\"purchases\":[]}", next("purchase_updated").toString());
        PlayStore.addOwned("inapp", purchase("tok", true));
        PlayStore.addOwned("subs", purchase("sub", false));
        assertEquals("null", call("restorePurchases", "r2", "{}").get("result").toString());
        // Index 1 is the subscription, listed after the in-app purchase.
        JsonObject sub = next("purchase_updated").getAsJsonArray("purchases").get(1).getAsJsonObject();
        assertEquals("restored", sub.get("status").getAsString());
        // A restored purchase has no consumable flag, so isConsumable is null and completion
        // refuses it until the caller sets the flag.
        assertEquals("null", sub.getAsJsonObject("platformSpecific").get("isConsumable").toString());
        assertEquals("MISSING_CONSUMABLE_FLAG", error("completePurchase", "r3", sub.toString()).get("code").getAsString());
        sub.getAsJsonObject("platformSpecific").addProperty("isConsumable", false);
        assertEquals("null", call("completePurchase", "r4", sub.toString()).get("result").toString());
        // A later restore shows the subscription acknowledged, so completing a non-consumable
        // acknowledges it instead of consuming it.
        call("restorePurchases", "r5", "{}");
        assertTrue(next("purchase_updated").getAsJsonArray("purchases").get(1).getAsJsonObject()
                .getAsJsonObject("platformSpecific").get("isAcknowledged").getAsBoolean());
    }

    @Test
    public void countryCodeOnlyWhenTheStoreHasOne() throws Exception {
        app = Launcher.start();
        // With no country set, the billing config call fails, and the details start with response
        // code 3.
        JsonObject unavailable = error("countryCode", "r1");
        assertEquals("GET_BILLING_CONFIG_FAILED", unavailable.get("code").getAsString());
        assertTrue(unavailable.get("details").getAsString().startsWith("responseCode=3,"));
        PlayStore.setCountry("DE");
        // The result is the country as a JSON string.
        assertEquals("\"DE\"", call("countryCode", "r2").get("result").toString());
    }

    @Test
    public void codeRedemptionSheetIsUnsupported() throws Exception {
        app = Launcher.start();
        // Presenting the code redemption sheet fails with UNSUPPORTED.
        assertEquals("UNSUPPORTED", error("presentCodeRedemptionSheet", "r1").get("code").getAsString());
    }
}
