/*
 * Exercises FirebaseAuthService.signIn for Google, Facebook and unsupported providers, reading
 * each result from the JS the app evaluates. Each test resets the CredentialManager double, starts
 * a fresh launcher and stops it afterwards. Facebook logins are answered by feeding a result back
 * to the activity; Google sign-ins depend on the accounts the double holds. replies and read pick
 * the messages for one request ID out of postMessage2Cocos calls, and describe reduces the single
 * expected reply to "status provider code-or-data", failing when there is none or more than one.
 */
package org.cocos2dx.javascript.sdkservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import launcher.Launcher;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAuthServiceTest {
    /**
     * Prefix of the JS line that carries a message to the game; the message follows as a quoted
     * string, and the line ends with ")".
     */
    private static final String POST = "cc.CCSDKToJSManager.getInstance().postMessage2Cocos(";
    /**
     * Text form of one Google ID option as the CredentialManager double records it; %s is filled
     * with true or false.
     */
    private static final String OPTION = "GetGoogleIdOption(filterByAuthorizedAccounts=%s, "
            + "serverClientId=placeholder-google-web-client-id)";
    private Launcher app;

    @Before
    public void start() {
        // Reset before start, so accounts and logged requests from an earlier test cannot carry
        // into this one.
        CredentialManager.reset();
        app = Launcher.start();
    }

    @After
    public void stop() {
        app.stop(); // onDestroy frees the request slot for the next test
    }

    /**
     * Passes the provider and request ID as given, untrimmed, which lets a test send forms such as
     * " Facebook ".
     */
    private void signIn(String provider, String requestId) throws Exception {
        app.call("org/cocos2dx/javascript/sdkservice/FirebaseAuthService", "signIn",
                "(Ljava/lang/String;Ljava/lang/String;)V", provider, requestId);
    }

    /** The Facebook login screen the app started, answered as the host does: through the activity's result. */
    private void answerLogin(int resultCode, Intent data) {
        // The pump lets the queued login activity actually start. The check then requires
        // LoginManager's request code and a request for public_profile only, before the result is
        // handed back.
        app.pump(0);
        ShadowActivity.IntentForResult login = shadowOf(app.activity()).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, login.requestCode);
        assertEquals("[public_profile]", String.valueOf(login.intent.getStringArrayListExtra("permissions")));
        shadowOf(app.activity()).receiveResult(login.intent, resultCode, data);
    }

    /** Every message JS receives for the request: waits for the first, then a while longer for any other. */
    private List<JsonObject> replies(String requestId, long firstWithinMs) {
        List<JsonObject> found = new ArrayList<>();
        // Polls in 20 ms steps until the first message arrives or the deadline passes, then
        // collects for 300 ms more, so a second reply for the same ID is caught and describe can
        // reject it.
        long end = System.currentTimeMillis() + firstWithinMs;
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            collect(requestId, found, 20);
        }
        collect(requestId, found, 300);
        return found;
    }

    private void collect(String requestId, List<JsonObject> found, long ms) {
        // Pumps the looper for ms, then scans the JS the launcher reports as new.
        app.pump(ms);
        read(requestId, found, app.newJs());
    }

    private static void read(String requestId, List<JsonObject> found, List<String> evaluated) {
        for (String js : evaluated) {
            if (js.startsWith(POST)) {
                // The argument is a JS string literal, which parses as a JSON string; unwrapping
                // it gives the message JSON, which is parsed a second time. Messages for other
                // request IDs are dropped.
                String json = JsonParser.parseString(js.substring(POST.length(), js.length() - 1)).getAsString();
                JsonObject message = JsonParser.parseString(json).getAsJsonObject();
                if (requestId.equals(message.get("requestId").getAsString())) {
                    found.add(message);
                }
            }
        }
    }

    /** The one reply for the request, as "status provider code-or-data". */
    private String reply(String requestId) {
        // Allows up to 5 s for the first reply.
        return describe(replies(requestId, 5000));
    }

    /** The one reply that a launcher line printed for the request. */
    private String reply(String requestId, List<String> printed) {
        List<JsonObject> found = new ArrayList<>();
        // Launcher lines begin with "js: ", which is cut off so that read sees the bare JS.
        read(requestId, found, printed.stream().map(line -> line.substring("js: ".length())).toList());
        return describe(found);
    }

    private static String describe(List<JsonObject> found) {
        // Exactly one message must match, and it must be a firebaseAuth signInResult with schema
        // version 1. The result reads, for example, "error google FIREBASE_ERROR" when there is no
        // data, or "success google {...}" with the data object's JSON.
        assertEquals(found.toString(), 1, found.size());
        JsonObject m = found.get(0);
        assertEquals("firebaseAuth signInResult 1", m.get("service").getAsString() + " "
                + m.get("type").getAsString() + " " + m.get("schemaVersion").getAsInt());
        return m.get("status").getAsString() + " " + m.get("provider").getAsString() + " "
                + (m.has("data") ? m.get("data") : m.getAsJsonObject("error").get("code").getAsString());
    }

    @Test
    public void googleFindsNoCredentialRetriesWithAllAccountsThenReportsError() throws Exception {
        // With no accounts, two Google ID requests are made, the first filtered to authorized
        // accounts and the second unfiltered, before one FIREBASE_ERROR reply.
        signIn("google", "g-1");
        assertEquals("error google FIREBASE_ERROR", reply("g-1"));
        assertEquals(Arrays.asList("[" + String.format(OPTION, true) + "]", "[" + String.format(OPTION, false) + "]"),
                CredentialManager.requests());
    }

    @Test
    public void googleSignsInWithTheAccountTheTestAdds() throws Exception {
        // The token's middle part is the unpadded URL-safe Base64 of a JSON payload whose sub is
        // 10769. The reply's userId is that sub, uniqueId prefixes it with google_, and token is
        // the whole ID token.
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"10769\"}".getBytes(StandardCharsets.UTF_8));
        String idToken = "e30." + payload + ".sig";
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken);
        // The account is added with false, and two requests are still made, so the first, filtered
        // request does not return it.
        CredentialManager.addAccount(
                new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data), false);
        signIn("google", "g-2");
        assertEquals("success google {\"userId\":\"10769\",\"uniqueId\":\"google_10769\",\"token\":\"" + idToken
                + "\"}", reply("g-2"));
        assertEquals(2, CredentialManager.requests().size());
    }

    @Test
    public void facebookLoginIsCancelledByDefaultAndRepliedOnce() throws Exception {
        signIn("facebook", "f-1");
        // The user leaves the login screen; the JS message arrives with that step.
        assertEquals("cancelled facebook USER_CANCELLED", reply("f-1", app.run("back")));
        // A late cancel result for the same login must not produce a second reply. A new request
        // then gets its own reply, which shows the first one released its slot.
        shadowOf(app.activity()).receiveResult(new Intent(LoginManager.LOGIN_ACTION), Activity.RESULT_CANCELED, null);
        assertEquals(0, replies("f-1", 300).size());
        signIn("facebook", "f-3");
        assertEquals("cancelled facebook USER_CANCELLED", reply("f-3", app.run("back")));
    }

    @Test
    public void facebookSignsInWithTheTokenTheTestGivesEvenInTheBackground() throws Exception {
        // The provider comes with spaces and a capital letter, and the reply still names facebook.
        signIn(" Facebook ", "f-2");
        // The token expires 3600000 ms, one hour, from now.
        AccessToken token = new AccessToken("fb-token", "fb-user-7", new Date(System.currentTimeMillis() + 3600_000));
        answerLogin(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token));
        // The user leaves the app while Firebase signs in; the reply still comes.
        assertEquals("success facebook {\"userId\":\"fb-user-7\",\"uniqueId\":\"facebook_fb-user-7\","
                + "\"token\":\"fb-token\"}", reply("f-2", app.run("pause")));
        app.run("resume");
    }

    @Test
    public void unsupportedProviderIsRefused() throws Exception {
        // An unsupported provider is refused with UNSUPPORTED_PROVIDER.
        signIn("twitter", "t-1");
        assertEquals("error twitter UNSUPPORTED_PROVIDER", reply("t-1"));
    }

    @Test
    public void secondRequestWhileOneRunsIsRefusedAndTheSlotFreesWhenTheFirstEnds() throws Exception {
        signIn("facebook", "s-1");
        // s-2 is refused with AUTH_IN_PROGRESS while the Facebook login for s-1 is still open.
        // Once that login is cancelled, s-1 gets its reply and s-3 runs, ending in FIREBASE_ERROR
        // because no Google account exists.
        signIn("google", "s-2");
        assertEquals("error google AUTH_IN_PROGRESS", reply("s-2"));
        answerLogin(Activity.RESULT_CANCELED, null);
        assertEquals("cancelled facebook USER_CANCELLED", reply("s-1"));
        signIn("google", "s-3");
        assertEquals("error google FIREBASE_ERROR", reply("s-3"));
    }

    @Test
    public void onDestroyDropsTheRunningRequestWithoutReply() throws Exception {
        signIn("facebook", "d-1");
        // The pump lets the login start before stop, so onDestroy meets a running request. That
        // request must end with no reply, and a new launcher must still accept a sign-in.
        app.pump(0);
        app.stop();
        assertEquals(0, replies("d-1", 300).size());
        app = Launcher.start();
        signIn("google", "d-2");
        assertEquals("error google FIREBASE_ERROR", reply("d-2"));
    }
}
