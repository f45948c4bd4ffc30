/*
 * Signs a Cocos caller into Firebase Auth with either a Google ID token from Credential Manager or
 * a Facebook Login access token, and posts at most one success, error or cancellation message per
 * accepted request through CocosMessageBridge. signIn claims a single process-wide request slot
 * (request ID, provider and, for Google, a cancellation signal) under REQUEST_LOCK, then moves to
 * the UI thread to start the provider flow. Every asynchronous callback rechecks that its request
 * ID still owns the slot, and the finish methods release the slot before posting, so late or
 * duplicate callbacks are dropped. Facebook results arrive only when onActivityResult forwards to
 * the registered callback manager, and onDestroy cancels and releases the slot without posting
 * anything.
 */
package org.cocos2dx.javascript.sdkservice;

import com.google.firebase.FirebaseApp;

import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import bridge.CocosMessageBridge;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.service.SDKClass;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;

/**
 * All sign-in state is static and shared; the SDKClass instance only supplies the lifecycle hooks
 * (init, onActivityResult, onDestroy) that seed the activity, initialize Firebase and tear down
 * the slot.
 */
public final class FirebaseAuthService extends SDKClass {
    static final String TAG = FirebaseAuthService.class.getSimpleName();
    private static final String PROVIDER_GOOGLE = "google";
    private static final String PROVIDER_FACEBOOK = "facebook";
    /**
     * Error codes sent in the code field of error results; GoogleSignInCallback writes the
     * FIREBASE_ERROR literal itself, so renaming that constant needs a matching change there.
     */
    private static final String CODE_AUTH_IN_PROGRESS = "AUTH_IN_PROGRESS";
    private static final String CODE_USER_CANCELLED = "USER_CANCELLED";
    private static final String CODE_CONFIGURATION_ERROR = "CONFIGURATION_ERROR";
    private static final String CODE_PLATFORM_ERROR = "PLATFORM_ERROR";
    private static final String CODE_FIREBASE_ERROR = "FIREBASE_ERROR";
    private static final String CODE_EMPTY_USER_ID = "EMPTY_USER_ID";
    private static final String CODE_INTERNAL_ERROR = "INTERNAL_ERROR";
    private static final String CODE_UNSUPPORTED_PROVIDER = "UNSUPPORTED_PROVIDER";
    /**
     * Guards activeRequestId, activeProvider and activeCancellationSignal, which are only read or
     * written inside synchronized blocks on this lock, and also serializes the one-time Facebook
     * callback registration.
     */
    private static final Object REQUEST_LOCK = new Object();
    /**
     * Credential Manager delivers Google results on this single thread, so
     * handleCredentialResponse and GoogleSignInCallback run off the UI thread and one at a time.
     */
    private static final ExecutorService AUTH_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Cached by init or resolveActivity and cleared by onDestroy; read from several threads, hence
     * volatile.
     */
    private static volatile AppActivity appActivity;
    /**
     * Set only by initializeFirebase once a Firebase app exists and never cleared, so later
     * initialization calls return immediately.
     */
    private static volatile FirebaseAuth firebaseAuth;
    /**
     * Created and registered with LoginManager at most once until onDestroy unregisters and clears
     * it; onActivityResult needs it to deliver Facebook results.
     */
    private static volatile CallbackManager facebookCallbackManager;
    /**
     * Non-null only while a Google request holds the slot; handed to Credential Manager so
     * onDestroy can cancel the pending prompt.
     */
    private static CancellationSignal activeCancellationSignal;
    /**
     * Non-null means a request is in flight; any further signIn is rejected with AUTH_IN_PROGRESS
     * until a finish method or onDestroy clears it.
     */
    private static String activeRequestId;
    private static String activeProvider;

    /** Starts Google Credential Manager or Facebook Login for a Cocos request ID. */
    public static void signIn(String providerId, String requestId) {
        // Normalizes the provider so that, for example, " Google " matches PROVIDER_GOOGLE; null
        // becomes an empty string and fails the provider check below.
        final String provider = providerId == null
                ? ""
                : providerId.trim().toLowerCase(Locale.ROOT);
        final String currentRequestId = requestId == null
                ? ""
                : requestId.trim();
        if (!PROVIDER_GOOGLE.equals(provider) && !PROVIDER_FACEBOOK.equals(provider)) {
            // Rejected before the slot is claimed, so postError is used directly; a finish method
            // would drop this because the ID is not active.
            postError(
                    currentRequestId,
                    provider,
                    CODE_UNSUPPORTED_PROVIDER,
                    "Android supports Google and Facebook sign-in only."
            );
            return;
        }
        if (TextUtils.isEmpty(currentRequestId)) {
            // Replies with an empty requestId; without an ID the request cannot be tracked,
            // because the slot and every callback check are keyed on it.
            postError("", provider, CODE_INTERNAL_ERROR, "requestId is required.");
            return;
        }

        synchronized (REQUEST_LOCK) {
            if (activeRequestId != null) {
                // The in-flight request keeps the slot; only the new caller is told, through
                // postError so the active request is not released.
                postError(
                        currentRequestId,
                        provider,
                        CODE_AUTH_IN_PROGRESS,
                        "Another authentication request is in progress."
                );
                return;
            }
            activeRequestId = currentRequestId;
            activeProvider = provider;
            // Only Google gets a cancellation signal; for Facebook the field stays null and
            // onDestroy cancels nothing.
            activeCancellationSignal = PROVIDER_GOOGLE.equals(provider)
                    ? new CancellationSignal()
                    : null;
        }

        final AppActivity activity = resolveActivity();
        if (!isActivityUsable(activity)) {
            // The slot is already claimed, so finishError is used to release it; otherwise every
            // later signIn would fail with AUTH_IN_PROGRESS.
            finishError(
                    currentRequestId,
                    provider,
                    CODE_INTERNAL_ERROR,
                    "AppActivity is unavailable."
            );
            return;
        }

        // Both provider flows start platform sign-in UI and run on the UI thread; each start
        // method rechecks the slot first, since it may have been cleared before this task runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PROVIDER_GOOGLE.equals(provider)) {
                    // The first Google attempt filters to previously authorized accounts; when
                    // that finds no credential, GoogleSignInCallback schedules GoogleSignInRetry,
                    // which calls back here with false.
                    startGoogleSignIn(activity, currentRequestId, true);
                } else {
                    startFacebookSignIn(activity, currentRequestId);
                }
            }
        });
    }

    /**
     * Builds a Google ID token request and hands it to Credential Manager; called from signIn on
     * the UI thread and again by GoogleSignInRetry with authorizedAccountsOnly false.
     */
    static void startGoogleSignIn(
            final AppActivity activity,
            final String requestId,
            final boolean authorizedAccountsOnly
    ) {
        // Returns silently if the request was finished or dropped, for example by onDestroy,
        // before this task ran.
        if (!isCurrentRequest(requestId)) return;
        if (!initializeFirebase(activity)) {
            finishError(requestId, CODE_FIREBASE_ERROR, "Firebase is not configured.");
            return;
        }

        // getIdentifier returns 0 when the app has no string resource with this name.
        final int webClientIdResId = activity.getResources().getIdentifier(
                "default_web_client_id",
                "string",
                activity.getPackageName()
        );
        if (webClientIdResId == 0) {
            finishError(
                    requestId,
                    CODE_FIREBASE_ERROR,
                    "Google OAuth web client ID is missing."
            );
            return;
        }

        final String webClientId = activity.getString(webClientIdResId);
        if (TextUtils.isEmpty(webClientId)) {
            finishError(
                    requestId,
                    CODE_FIREBASE_ERROR,
                    "Google OAuth web client ID is empty."
            );
            return;
        }

    // The server client ID is the OAuth web client ID, which lets the returned ID token be
    // exchanged with Firebase through GoogleAuthProvider.
    final GetGoogleIdOption googleIdOption =
        new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(authorizedAccountsOnly)
                .setServerClientId(webClientId)
                .build();
        final GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
        .build();
    // Read under the lock because the slot can be cleared concurrently; in that case null is
    // passed and onDestroy has no signal to cancel this prompt.
    final CancellationSignal cancellationSignal;
    synchronized (REQUEST_LOCK) {
            cancellationSignal = activeCancellationSignal;
        }

        // Results and errors go to GoogleSignInCallback on AUTH_EXECUTOR, which routes them to
        // handleCredentialResponse, finishCancelled, finishError or a retry.
        CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                cancellationSignal,
                AUTH_EXECUTOR,
                new GoogleSignInCallback(requestId, authorizedAccountsOnly, activity)
        );
    }

    /**
     * Validates the Facebook configuration, initializes the SDK and starts the login activity; the
     * outcome returns later through onActivityResult and the callback registered in
     * initializeFacebookCallbackManager.
     */
    private static void startFacebookSignIn(
            final AppActivity activity,
            final String requestId
    ) {
        // Also checks the provider, so a stale Facebook task cannot act on a Google request that
        // holds the slot.
        if (!isCurrentRequest(requestId, PROVIDER_FACEBOOK)) return;

        final int appIdResId = activity.getResources().getIdentifier(
                "facebook_app_id",
                "string",
                activity.getPackageName()
        );
        final int clientTokenResId = activity.getResources().getIdentifier(
                "facebook_client_token",
                "string",
                activity.getPackageName()
        );
        final String appId = appIdResId == 0 ? "" : activity.getString(appIdResId);
        final String clientToken = clientTokenResId == 0
                ? ""
                : activity.getString(clientTokenResId);
        // A missing resource (ID 0) reads as an empty string and a literal "0" also counts as
        // unset; any of these four cases is a configuration error and releases the slot.
        if (TextUtils.isEmpty(appId)
                || "0".equals(appId)
                || TextUtils.isEmpty(clientToken)
                || "0".equals(clientToken)) {
            finishError(
                    requestId,
                    PROVIDER_FACEBOOK,
                    CODE_CONFIGURATION_ERROR,
                    "Facebook App ID or Client Token is missing."
            );
            return;
        }

        // The SDK is initialized lazily on the first Facebook request, not in init.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        FacebookSdk.fullyInitialize();
        // Registered before login starts so a callback exists when onActivityResult forwards the
        // login result.
        initializeFacebookCallbackManager();
        // Requests only public_profile; what gets reported is the access token's user ID, not
        // profile data.
        LoginManager.getInstance().logInWithReadPermissions(
                activity,
                Collections.singletonList("public_profile")
        );
    }

    /**
     * Runs on AUTH_EXECUTOR; accepts only a CustomCredential of the Google ID token type and
     * passes its ID token on to Firebase.
     */
    static void handleCredentialResponse(String requestId, GetCredentialResponse response) {
        if (!isCurrentRequest(requestId)) return;
        final Credential credential = response.getCredential();
        if (!(credential instanceof CustomCredential)
                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                        .equals(credential.getType())) {
            finishError(requestId, CODE_FIREBASE_ERROR, "Unsupported Google credential type.");
            return;
        }

        try {
            final GoogleIdTokenCredential googleIdTokenCredential =
                    GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
            // createFrom throws on malformed credential data; the catch turns that into a
            // FIREBASE_ERROR result so the slot is still released.
            authenticateWithFirebase(requestId, googleIdTokenCredential.getIdToken());
        } catch (Exception exception) {
            Log.w(TAG, "Google ID credential parsing failed.");
            finishError(requestId, CODE_FIREBASE_ERROR, "Unable to parse the Google credential.");
        }
    }

    /**
     * Exchanges the Facebook access token for a Firebase sign-in; on success it reports the
     * Facebook user ID from the access token and the raw Facebook token, not the Firebase user ID.
     */
    private static void authenticateFacebookWithFirebase(
            String requestId,
            AccessToken accessToken
    ) {
        if (!isCurrentRequest(requestId, PROVIDER_FACEBOOK)) return;
        // A null, expired or empty token cannot be exchanged, so it fails as PLATFORM_ERROR before
        // Firebase is contacted.
        if (accessToken == null || accessToken.isExpired() || TextUtils.isEmpty(accessToken.getToken())) {
            finishError(
                    requestId,
                    PROVIDER_FACEBOOK,
                    CODE_PLATFORM_ERROR,
                    "Facebook access token is unavailable."
            );
            return;
        }

        final String userId = accessToken.getUserId();
        if (TextUtils.isEmpty(userId)) {
            finishError(
                    requestId,
                    PROVIDER_FACEBOOK,
                    CODE_EMPTY_USER_ID,
                    "Facebook provider user ID is unavailable."
            );
            return;
        }

        // firebaseAuth is only set by initializeFirebase, which this path does not call; it relies
        // on init or an earlier Google attempt having succeeded.
        final FirebaseAuth auth = firebaseAuth;
        final AppActivity activity = resolveActivity();
        if (auth == null || !isActivityUsable(activity)) {
            finishError(
                    requestId,
                    PROVIDER_FACEBOOK,
                    CODE_FIREBASE_ERROR,
                    "Firebase Auth is unavailable."
            );
            return;
        }

        final String accessTokenValue = accessToken.getToken();
        // The listener runs on the main thread and is not scoped to the activity, so a sign-in that
        // completes while the app is in the background still replies and frees the request.
        auth.signInWithCredential(FacebookAuthProvider.getCredential(accessTokenValue))
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // The slot may have been cleared while Firebase was working; a result for
                        // a request that no longer owns it is ignored.
                        if (!isCurrentRequest(requestId, PROVIDER_FACEBOOK)) return;
                        if (!task.isSuccessful()) {
                            final Exception exception = task.getException();
                            // Only the exception class is logged, so no token or account detail
                            // reaches the log.
                            Log.w(
                                    TAG,
                                    "Firebase Facebook sign-in failed: "
                                            + (exception == null
                                            ? "unknown"
                                            : exception.getClass().getSimpleName())
                            );
                            finishError(
                                    requestId,
                                    PROVIDER_FACEBOOK,
                                    CODE_FIREBASE_ERROR,
                                    "Firebase Facebook sign-in failed."
                            );
                            return;
                        }
                        finishSuccess(requestId, PROVIDER_FACEBOOK, userId, accessTokenValue);
                    }
                });
    }

    /**
     * Signs into Firebase with the Google ID token alone (no access token) and on success reports
     * the Google account's user ID together with that ID token.
     */
    private static void authenticateWithFirebase(String requestId, String idToken) {
        final FirebaseAuth auth = firebaseAuth;
        final AppActivity activity = resolveActivity();
        if (auth == null || !isActivityUsable(activity)) {
            finishError(requestId, CODE_FIREBASE_ERROR, "Firebase Auth is unavailable.");
            return;
        }

        auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Checks the request ID only, matching the other Google-side checks in
                        // startGoogleSignIn and GoogleSignInCallback.
                        if (!isCurrentRequest(requestId)) return;
                        if (!task.isSuccessful()) {
                            final Exception exception = task.getException();
                            Log.w(
                                    TAG,
                                    "Firebase Google sign-in failed: "
                                            + (exception == null
                                            ? "unknown"
                                            : exception.getClass().getSimpleName())
                            );
                            finishError(
                                    requestId,
                                    CODE_FIREBASE_ERROR,
                                    "Firebase Google sign-in failed."
                            );
                            return;
                        }

                        // A null result or user reaches the empty-ID error below instead of
                        // throwing.
                        final AuthResult authResult = task.getResult();
                        final FirebaseUser firebaseUser = authResult == null
                                ? null
                                : authResult.getUser();
                        final String providerUserId = findGoogleProviderUserId(firebaseUser);
                        if (TextUtils.isEmpty(providerUserId)) {
                            finishError(
                                    requestId,
                                    CODE_EMPTY_USER_ID,
                                    "Google provider user ID is unavailable."
                            );
                            return;
                        }
                        finishSuccess(requestId, PROVIDER_GOOGLE, providerUserId, idToken);
                    }
                });
    }

    /**
     * Returns the UID of the first provider entry whose ID is google.com, which is the Google
     * account ID rather than the Firebase UID; returns null when there is no user or no Google
     * entry.
     */
    private static String findGoogleProviderUserId(FirebaseUser firebaseUser) {
        if (firebaseUser == null) return null;
        final List<? extends UserInfo> providers = firebaseUser.getProviderData();
        for (UserInfo providerInfo : providers) {
            if ("google.com".equals(providerInfo.getProviderId())) {
                return providerInfo.getUid();
            }
        }
        return null;
    }

    /**
     * Returns true at once when firebaseAuth is already set; a null initializeApp result with no
     * registered apps means Firebase options could not be loaded, which counts as not configured.
     */
    private static boolean initializeFirebase(Context context) {
        if (firebaseAuth != null) return true;
        if (context == null) return false;
        try {
            if (FirebaseApp.initializeApp(context.getApplicationContext()) == null
                    && FirebaseApp.getApps(context).isEmpty()) {
                return false;
            }
            firebaseAuth = FirebaseAuth.getInstance();
            return true;
        } catch (IllegalStateException exception) {
            Log.w(
                    TAG,
                    "Firebase initialization failed: "
                            + exception.getClass().getSimpleName()
            );
            return false;
        }
    }

    /**
     * Double-checked: the volatile read skips the lock on later calls, and the recheck inside
     * REQUEST_LOCK stops two racing callers from registering two callbacks.
     */
    private static void initializeFacebookCallbackManager() {
        if (facebookCallbackManager != null) return;
        synchronized (REQUEST_LOCK) {
            if (facebookCallbackManager != null) return;
            final CallbackManager callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    // The callback outlives any one request, so it looks up whichever Facebook
                    // request holds the slot now; with none, the result is discarded.
                    final String requestId = currentRequestId(PROVIDER_FACEBOOK);
                    if (requestId == null) return;
                    authenticateFacebookWithFirebase(
                            requestId,
                            result == null ? null : result.getAccessToken()
                    );
                }

                @Override
                public void onCancel() {
                    final String requestId = currentRequestId(PROVIDER_FACEBOOK);
                    if (requestId != null) {
                        finishCancelled(
                                requestId,
                                PROVIDER_FACEBOOK,
                                "User cancelled Facebook sign-in."
                        );
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    final String requestId = currentRequestId(PROVIDER_FACEBOOK);
                    if (requestId != null) {
                        Log.w(TAG, "Facebook sign-in failed: " + error.getClass().getSimpleName());
                        finishError(
                                requestId,
                                PROVIDER_FACEBOOK,
                                CODE_PLATFORM_ERROR,
                                "Facebook sign-in failed."
                        );
                    }
                }
            });
            // Assigned only after registerCallback returns, so a non-null value means the callback
            // is registered.
            facebookCallbackManager = callbackManager;
        }
    }

    /**
     * Prefers the cached activity, otherwise falls back to the SDKWrapper context and caches it
     * only when it is an AppActivity; may return null.
     */
    private static AppActivity resolveActivity() {
        AppActivity activity = appActivity;
        if (activity != null) return activity;
        final Context context = SDKWrapper.getInstance().getContext();
        if (context instanceof AppActivity) {
            activity = (AppActivity) context;
            appActivity = activity;
        }
        return activity;
    }

    /**
     * A finishing or destroyed activity cannot host sign-in UI or replies, so it counts as
     * unavailable.
     */
    private static boolean isActivityUsable(AppActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Package-private entry for GoogleSignInCallback; the provider defaults to Google.
     */
    static void finishCancelled(String requestId) {
        finishCancelled(requestId, PROVIDER_GOOGLE, "User cancelled Google sign-in.");
    }

    private static void finishCancelled(
            String requestId,
            String provider,
            String message
    ) {
        // Sent with status "cancelled" and USER_CANCELLED, unlike the "error" status that
        // postError uses.
        if (!clearCurrentRequest(requestId)) return;
        CocosMessageBridge.send(SignInResultJson.buildErrorResult(
                requestId,
                provider,
                "cancelled",
                CODE_USER_CANCELLED,
                message
        ));
    }

    /**
     * Package-private entry for GoogleSignInCallback and the Google path; the provider defaults to
     * Google.
     */
    static void finishError(String requestId, String code, String message) {
        finishError(requestId, PROVIDER_GOOGLE, code, message);
    }

    private static void finishError(
            String requestId,
            String provider,
            String code,
            String message
    ) {
        if (!clearCurrentRequest(requestId)) return;
        postError(requestId, provider, code, message);
    }

    private static void finishSuccess(
            String requestId,
            String provider,
            String userId,
            String accessToken
    ) {
        // Releases the slot before posting; the log line records only provider, presence flags and
        // token length, not the ID or token values.
        if (!clearCurrentRequest(requestId)) return;
        Log.d(
                TAG,
                provider + " sign-in callback ready: userIdPresent="
                        + !TextUtils.isEmpty(userId)
                        + ", uniqueIdPresent="
                        + !TextUtils.isEmpty(userId)
                        + ", tokenLength="
                        + (accessToken == null ? 0 : accessToken.length())
        );
        CocosMessageBridge.send(SignInResultJson.buildSuccessResult(
                requestId,
                provider,
                userId,
                accessToken
        ));
    }

    /**
     * Posts without touching the slot; callers either never claimed it or have just released it.
     */
    private static void postError(
            String requestId,
            String provider,
            String code,
            String message
    ) {
        CocosMessageBridge.send(SignInResultJson.buildErrorResult(
                requestId,
                provider,
                "error",
                code,
                message
        ));
    }

    /**
     * The single gate for replies: whichever finisher clears the slot first gets true and posts,
     * and every later finisher for that ID returns silently. A null ID never matches, so it cannot
     * release another request.
     */
    private static boolean clearCurrentRequest(String requestId) {
        synchronized (REQUEST_LOCK) {
            if (requestId == null || !requestId.equals(activeRequestId)) {
                return false;
            }
            activeRequestId = null;
            activeProvider = null;
            activeCancellationSignal = null;
            return true;
        }
    }

    /**
     * Returns the active ID only when the given provider owns the slot, so Facebook callbacks
     * never finish a Google request.
     */
    private static String currentRequestId(String provider) {
        synchronized (REQUEST_LOCK) {
            return provider != null && provider.equals(activeProvider)
                    ? activeRequestId
                    : null;
        }
    }

    /**
     * Matches on the ID alone; the Facebook paths use the two-argument form to check the provider
     * as well.
     */
    static boolean isCurrentRequest(String requestId) {
        synchronized (REQUEST_LOCK) {
            return requestId != null && requestId.equals(activeRequestId);
        }
    }

    private static boolean isCurrentRequest(String requestId, String provider) {
        synchronized (REQUEST_LOCK) {
            return requestId != null && requestId.equals(activeRequestId)
                    && provider != null && provider.equals(activeProvider);
        }
    }

    /**
     * Seeds the cached activity and initializes Firebase early; the Facebook path depends on
     * firebaseAuth being set by then.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        if (context instanceof AppActivity) {
            appActivity = (AppActivity) context;
        }
        initializeFirebase(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook Login results arrive only through this forwarding; before the first Facebook
        // attempt there is no manager and nothing is forwarded.
        final CallbackManager callbackManager = facebookCallbackManager;
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any pending Google prompt and releases the slot without posting a result;
        // callbacks arriving afterwards fail the current-request checks and are ignored.
        synchronized (REQUEST_LOCK) {
            if (activeCancellationSignal != null) {
                activeCancellationSignal.cancel();
            }
            activeCancellationSignal = null;
            activeRequestId = null;
            activeProvider = null;
            appActivity = null;
        }
        // Unregistering and clearing the manager lets a later Facebook attempt register a fresh
        // one.
        if (facebookCallbackManager != null) {
            LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
        }
        facebookCallbackManager = null;
    }
}
