/*
 * Calls the parser's static methods directly on JSON strings, with no app running, and checks
 * either the parsed fields or the code carried by the BillingException thrown. The code helper
 * asserts the throw and returns that code, so each rejection fits in one assertion. LONG is 65
 * characters, one more than the 64 that the profile id accepts.
 */
package iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** PlayBillingParser's rules for the game's JSON, and BillingManager's status and replacement-mode rules. */
public class PlayBillingParserTest {
    private static final String LONG = "x".repeat(65);

    private static String code(ThrowingRunnable parse) {
        return assertThrows(PlayBillingParser.BillingException.class, parse).code;
    }

    private static PlayBillingParser.PurchaseParam param(String rest) throws Exception {
        // The padded id shows that ids are trimmed. A non-empty rest must start with a comma,
        // because it is spliced in after productDetails as further top-level members.
        return PlayBillingParser.parsePurchaseParam("{\"productDetails\":{\"id\":\" coins \",\"productType\":\"nonConsumable\"}" + rest + "}");
    }

    @Test
    public void productIdsAreTrimmedAndDeduplicatedInOrder() throws Exception {
        // The trimmed 'a ' duplicates 'a' and is dropped, and the empty string is skipped, while
        // first-seen order is kept.
        assertEquals(Arrays.asList("a", "b"), PlayBillingParser.parseProductIds("[\" a\", \"b\", \"a \", \"\"]"));
        // A non-string element or a non-array gives INVALID_PRODUCT_IDS, and only blank ids give
        // EMPTY_PRODUCT_IDS. Text that is not complete JSON, such as a blank string or an unclosed
        // array, gives INVALID_JSON.
        assertEquals("INVALID_PRODUCT_IDS", code(() -> PlayBillingParser.parseProductIds("[\"a\", 1]")));
        assertEquals("INVALID_PRODUCT_IDS", code(() -> PlayBillingParser.parseProductIds("{}")));
        assertEquals("EMPTY_PRODUCT_IDS", code(() -> PlayBillingParser.parseProductIds("[\"\", \" \"]")));
        assertEquals("INVALID_JSON", code(() -> PlayBillingParser.parseProductIds(" ")));
        assertEquals("INVALID_JSON", code(() -> PlayBillingParser.parseProductIds("[\"a\"")));
    }

    @Test
    public void purchaseParamTypesTokensAndAccountIds() throws Exception {
        PlayBillingParser.PurchaseParam p = PlayBillingParser.parsePurchaseParam("{\"productDetails\":{\"id\":\"vip\","
                + "\"productType\":\"consumable\",\"platformSpecific\":{\"productType\":\"autoRenewable\",\"offerToken\":\"ps\"}},"
                + "\"offerToken\":\" root \",\"applicationUserName\":\"user\"}");
        // The nested platformSpecific type 'autoRenewable' prevails over the top-level
        // 'consumable' and maps to the store type 'subs'.
        assertEquals("subs", p.productType);
        // The top-level offerToken, trimmed, is used instead of the nested 'ps'.
        assertEquals("root", p.offerToken);
        assertEquals("user", p.applicationUserName);
        assertEquals("user", p.obfuscatedProfileId);
        // An explicit 64-character profile id is kept instead of the user name.
        p = param(",\"obfuscatedProfileId\":\"" + LONG.substring(1) + "\",\"applicationUserName\":\"user\"");
        assertEquals("coins", p.productId);
        // nonConsumable maps to 'inapp'.
        assertEquals("inapp", p.productType);
        assertEquals(LONG.substring(1), p.obfuscatedProfileId);
        // With no offer token and no subscription change, both fields are null.
        assertNull(p.offerToken);
        assertNull(p.oldPurchaseToken);
        p = param(",\"changeSubscriptionParam\":{\"oldPurchaseDetails\":{\"productID\":\"old\",\"verificationData\":"
                + "{\"serverVerificationData\":\"t0\"}},\"replacementMode\":\"DEFERRED\"}");
        // The old token comes from oldPurchaseDetails.verificationData.serverVerificationData.
        assertEquals("t0", p.oldPurchaseToken);
        // 'DEFERRED' maps to mode 6, while an unknown name gives null instead of throwing.
        assertEquals(Integer.valueOf(6), BillingManager.toReplacementMode(p.replacementMode));
        assertNull(BillingManager.toReplacementMode("SOMETIMES"));
    }

    @Test
    public void purchaseParamRejections() {
        // An array where an object is needed gives INVALID_PURCHASE_PARAM. An explicit null
        // productDetails gives MISSING_PRODUCT_DETAILS.
        assertEquals("INVALID_PURCHASE_PARAM", code(() -> PlayBillingParser.parsePurchaseParam("[]")));
        assertEquals("MISSING_PRODUCT_DETAILS", code(() -> PlayBillingParser.parsePurchaseParam("{\"productDetails\":null}")));
        // A blank id counts as missing, but a numeric id is a type error reported as INVALID_JSON.
        assertEquals("MISSING_PRODUCT_ID", code(() -> PlayBillingParser.parsePurchaseParam("{\"productDetails\":{\"id\":\" \"}}")));
        assertEquals("INVALID_JSON", code(() -> PlayBillingParser.parsePurchaseParam("{\"productDetails\":{\"id\":5}}")));
        // Only known product type names are accepted.
        assertEquals("INVALID_PRODUCT_TYPE",
                code(() -> PlayBillingParser.parsePurchaseParam("{\"productDetails\":{\"id\":\"a\",\"productType\":\"gift\"}}")));
        // 65 characters is one past the limit for both the profile id and the user name.
        assertEquals("INVALID_OBFUSCATED_PROFILE_ID", code(() -> param(",\"obfuscatedProfileId\":\"" + LONG + "\"")));
        assertEquals("INVALID_APPLICATION_USER_NAME", code(() -> param(",\"applicationUserName\":\"" + LONG + "\"")));
        // A subscription change needs oldPurchaseDetails, then its 'productID' with that exact
        // capitalization ('productId' counts as missing), then a token.
        assertEquals("MISSING_OLD_PURCHASE_DETAILS", code(() -> param(",\"changeSubscriptionParam\":{}")));
        assertEquals("MISSING_OLD_PRODUCT_ID",
                code(() -> param(",\"changeSubscriptionParam\":{\"oldPurchaseDetails\":{\"productId\":\"old\"}}")));
        assertEquals("MISSING_OLD_PURCHASE_TOKEN",
                code(() -> param(",\"changeSubscriptionParam\":{\"oldPurchaseDetails\":{\"productID\":\"old\"}}")));
    }

    @Test
    public void purchaseDetailsForCompletion() throws Exception {
        String token = "\"verificationData\":{\"serverVerificationData\":\"tok\"}";
        // A blank 'productId' falls back to 'productID'. When both are set, 'productId' wins, as
        // the assertion after next shows.
        PlayBillingParser.PurchaseDetails d = PlayBillingParser.parsePurchase("{\"productId\":\" \",\"productID\":\"coins\","
                + token + ",\"platformSpecific\":{\"isConsumable\":false}}");
        assertEquals("coins", d.productId);
        assertEquals("tok", d.purchaseToken);
        // shouldConsume follows the isConsumable flag.
        assertEquals(false, BillingManager.shouldConsume(d));
        assertEquals("a", PlayBillingParser.parsePurchase("{\"productId\":\"a\",\"productID\":\"b\"," + token
                + ",\"platformSpecific\":{\"isConsumable\":true}}").productId);
        // A JSON string instead of an object gives INVALID_PURCHASE.
        assertEquals("INVALID_PURCHASE", code(() -> PlayBillingParser.parsePurchase("\"coins\"")));
        assertEquals("MISSING_PRODUCT_ID", code(() -> PlayBillingParser.parsePurchase("{" + token + "}")));
        assertEquals("MISSING_PURCHASE_TOKEN", code(() -> PlayBillingParser.parsePurchase("{\"productID\":\"a\"}")));
        // The consumable flag must be present and a JSON boolean, so the string "true" gives
        // INVALID_JSON.
        assertEquals("MISSING_CONSUMABLE_FLAG", code(() -> PlayBillingParser.parsePurchase("{\"productID\":\"a\"," + token + "}")));
        assertEquals("INVALID_JSON", code(() -> PlayBillingParser.parsePurchase("{\"productID\":\"a\"," + token
                + ",\"platformSpecific\":{\"isConsumable\":\"true\"}}")));
    }

    @Test
    public void errorJsonAndPurchaseStatuses() {
        // The error carries source google_play, and null details are written as JSON null.
        assertEquals("{\"source\":\"google_play\",\"code\":\"C\",\"message\":\"m\",\"details\":null}",
                PlayBillingParser.createError("C", "m", null).toJson().toString());
        // With first argument 1 the status is canceled. With 0, state 2 is pending and state 0 is
        // error. An unlisted first value such as 7 gives error.
        assertEquals("canceled", BillingManager.mapPurchaseState(1, 1));
        assertEquals("pending", BillingManager.mapPurchaseState(0, 2));
        assertEquals("error", BillingManager.mapPurchaseState(0, 0));
        assertEquals("error", BillingManager.mapPurchaseState(7, 1));
        // Code 0 maps to purchased, and code 6 maps to error.
        assertEquals("purchased", BillingManager.toStatusFromCode(0));
        assertEquals("error", BillingManager.toStatusFromCode(6));
    }
}
