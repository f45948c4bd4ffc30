/*
 * Forwards script calls to a sing-sound evaluation service as intents: init, start, stop, cancel,
 * delete and playback. A start needs the microphone permission. When it is missing, the request is
 * saved both in a lock-guarded static field and in private shared preferences.
 * handleRecordAudioPermissionResult later consumes it, from memory first and preferences second,
 * and starts it on a grant. Init and each start first stop the keyword recognition service if it
 * is running, and bad arguments or a missing activity become "error" events.
 */
package org.cocos2dx.javascript.sdkservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raltanix.service.speechsegment.SpeechSherpaRecognitionService;
import com.raltanix.service.singsound.SpeechSingSoundEvaluationService;

import events.EventMessages;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.service.SDKClass;

public class SpeechSingSoundEvaluationBridge extends SDKClass {

    private static final String TAG = "SpeechSingSoundBridge";
    /**
     * Request code 2002 keeps this bridge's permission results apart from the recognition bridge's
     * 2001.
     */
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 2002;
    /**
     * Preference file and keys holding the persisted copy of a waiting start;
     * readPendingEvaluation counts it as present only when both keys exist.
     */
    private static final String PENDING_PREFS_NAME = "speech_singsound_evaluation_bridge";
    private static final String KEY_PENDING_USER_ID = "pending_user_id";
    private static final String KEY_PENDING_REQUEST_JSON = "pending_request_json";

    /**
     * Guards only pendingEvaluationRequest, which holds at most one waiting start; the preference
     * copy is read and written outside this lock.
     */
    private static final Object pendingEvaluationLock = new Object();
    private static PendingEvaluation pendingEvaluationRequest;

    /**
     * Checks run in order, and the first failure sends one error event and returns. A non-numeric
     * warrantExpireAt such as "abc" gives 60001 with "warrantExpireAt invalid". A blank key or
     * secret gives 60000, and a blank warrantId or a value of 0 or below gives 60001. Only after
     * these checks are the trimmed values sent.
     */
    public static void initEvaluation(String appkey, String secretKey, String warrantId, String warrantExpireAt, String extJson) {
        long authTimeout;
        try {
            authTimeout = Long.parseLong(warrantExpireAt);
        } catch (NumberFormatException e) {
            Log.w(TAG, "转换 long 出错: " + e.getMessage());
            notifyError(errorCodeForValidationError("warrantExpireAt parse error"), "warrantExpireAt invalid");
            return;
        }

        String initArgsError = validateInitArgs(appkey, secretKey, warrantId, authTimeout);
        if (initArgsError != null) {
            notifyError(errorCodeForValidationError(initArgsError), initArgsError);
            return;
        }

        AppActivity activity = getActivity();
        if (activity == null) {
            notifyError(60001, "引擎初始化失败，请检查初始化引擎参数。");
            return;
        }

        stopSherpaKeywordSpotting(activity);
        activity.startService(SpeechSingSoundEvaluationService.newInitIntent(
                activity,
                appkey.trim(),
                secretKey.trim(),
                warrantId.trim(),
                authTimeout,
                extJson
        ));

        // Init does not wait for this dialog, because the init intent is already sent. No waiting
        // start is stored, so a grant here only sends a code 0 "permission" event.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO_PERMISSION
            );
            Log.w(TAG, "Request RECORD_AUDIO_PERMISSION on initEvaluation");
        }
    }

    /**
     * Validation and the activity lookup run on the caller's thread. A blank userId becomes
     * "guest" before the permission check is posted to the UI thread, where the start either goes
     * ahead or waits for the dialog.
     */
    public static void startEvaluation(String userId, String requestJson) {
        String requestJsonError = validateRequestJson(requestJson);
        if (requestJsonError != null) {
            notifyError(errorCodeForValidationError(requestJsonError), requestJsonError);
            return;
        }

        AppActivity activity = getActivity();
        if (activity == null) {
            notifyError(60001, "引擎初始化失败，请检查初始化引擎参数。");
            return;
        }

        final String normalizedUserId = normalizeUserId(userId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startEvaluationAfterPermissionCheck(activity, normalizedUserId, requestJson);
            }
        });
    }

    /**
     * While a start waits for permission in memory or in preferences, the stop is only logged and
     * the waiting start stays intact. With no activity, only the memory copy is checked.
     */
    public static void stopEvaluation() {
        AppActivity activity = getActivity();
        if (hasPendingEvaluation(activity)) {
            logPendingEvaluation(activity, "stopEvaluation_ignored_while_waiting_permission");
            return;
        }

        Log.w(TAG, "forward stopEvaluation to service thread:" + Thread.currentThread().getName());

        if (activity == null) {
            return;
        }
        activity.startService(SpeechSingSoundEvaluationService.newStopIntent(activity));
    }

    /**
     * Clears the waiting start in both stores before sending cancel, so a later grant starts
     * nothing; with no activity only memory is cleared.
     */
    public static void cancelEvaluation() {
        AppActivity activity = getActivity();
        clearPendingEvaluation(activity, "cancelEvaluation");
        if (activity == null) {
            return;
        }
        activity.startService(SpeechSingSoundEvaluationService.newCancelIntent(activity));
    }

    public static void deleteEvaluation() {
        AppActivity activity = getActivity();
        clearPendingEvaluation(activity, "deleteEvaluation");
        if (activity == null) {
            return;
        }
        activity.startService(SpeechSingSoundEvaluationService.newDeleteIntent(activity));
    }

    public static void playback(String wavPath) {
        AppActivity activity = getActivity();
        if (activity == null) {
            notifyError(60001, "引擎初始化失败，请检查初始化引擎参数。");
            return;
        }
        // A null or whitespace-only path is sent as an empty string; any other path is trimmed.
        String audioPath = isBlank(wavPath) ? "" : wavPath.trim();
        activity.startService(SpeechSingSoundEvaluationService.newPlaybackIntent(activity, audioPath));
    }

    public static void stopPlayBack() {
        AppActivity activity = getActivity();
        if (activity == null) {
            notifyError(60001, "引擎初始化失败，请检查初始化引擎参数。");
            return;
        }
        activity.startService(SpeechSingSoundEvaluationService.newStopPlaybackIntent(activity));
    }

    /**
     * Reads the path from a static getter on the service class on the calling thread, without
     * sending an intent.
     */
    public static String getWavPath() {
        return SpeechSingSoundEvaluationService.getLastWavPath();
    }

    /**
     * The waiting start is consumed before the grant is checked, so a denial discards it. A denial
     * sends a code -1 "permission" event. A grant sends code 0 and then, given a waiting start and
     * an activity, starts it with the saved userId and JSON.
     */
    public static boolean handleRecordAudioPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != REQUEST_RECORD_AUDIO_PERMISSION) {
            return false;
        }

        AppActivity activity = getActivity();
        PendingEvaluation pendingEvaluation = consumePendingEvaluation(activity);
        Log.w(TAG, "receive RECORD_AUDIO permission code:" + requestCode + " json:" +
                (pendingEvaluation == null ? null : pendingEvaluation.requestJson) + " grant:" + grantResultToLogValue(grantResults));

        if (!isRecordAudioGranted(grantResults)) {
            Log.w(TAG, "RECORD_AUDIO permission denied");
            JsonObject result = new JsonObject();
            result.addProperty("code", -1);
            SpeechSingSoundEvaluationService.sendEvent("permission", result.toString());
            return true;
        }

        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        SpeechSingSoundEvaluationService.sendEvent("permission", result.toString());
        if (pendingEvaluation != null && activity != null) {
            Log.w(TAG, "Had RECORD_AUDIO permission and continue...");
            startEvaluationService(activity, pendingEvaluation.userId, pendingEvaluation.requestJson);
        }
        return true;
    }

    /**
     * Runs on the UI thread. When permission is already granted, any older waiting start is
     * cleared first, so a later dialog result cannot replay it.
     */
    private static void startEvaluationAfterPermissionCheck(AppActivity activity, String userId, String requestJson) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            clearPendingEvaluation(activity, "permission_already_granted");
            startEvaluationService(activity, userId, requestJson);
            return;
        }

        rememberPendingEvaluation(activity, userId, requestJson);
        Log.w(TAG, "before requestPermissions pendingUserId: " + userId + " pendingRequestJson: " + requestJson);
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD_AUDIO_PERMISSION
        );
    }

    /**
     * Both the direct path and the post-grant path come here, so each stops a running recognition
     * service before sending the start intent.
     */
    private static void startEvaluationService(Context context, String userId, String requestJson) {
        stopSherpaKeywordSpotting(context);
        context.startService(SpeechSingSoundEvaluationService.newStartIntent(
                context,
                userId,
                requestJson
        ));
    }

    /**
     * Returns the first failing rule's message, or null if none fails. errorCodeForValidationError
     * matches these exact texts, so editing one changes its error code.
     */
    static String validateInitArgs(String appkey, String secretKey, String warrantId, long warrantExpireAt) {
        if (isBlank(appkey)) {
            return "appKey is required";
        }
        if (isBlank(secretKey)) {
            return "appSecret is required";
        }
        if (isBlank(warrantId)) {
            return "warrantId is required";
        }
        if (warrantExpireAt <= 0L) {
            return "authTimeout must be greater than zero";
        }
        return null;
    }

    /**
     * Returns null only when parsing succeeds and the value is a JSON object. A parse exception or a
     * null result gives the same message.
     */
    static String validateRequestJson(String requestJson) {
        // A null or whitespace-only string fails before parsing. For example, "[1]" parses as an
        // array and malformed text such as "{" is caught, and both give the object error with code
        // 70001.
        if (isBlank(requestJson)) {
            return "requestJson is required";
        }
        try {
            JsonElement value = JsonParser.parseString(requestJson);
            if (value != null && value.isJsonObject()) {
                return null;
            }
        } catch (Exception ignored) {
            // Malformed JSON falls through to the validation error.
        }
        return "requestJson must be a valid JSON object";
    }

    /**
     * E.g. "  u1 " becomes "u1", and null or "   " becomes "guest".
     */
    static String normalizeUserId(String userId) {
        return isBlank(userId) ? "guest" : userId.trim();
    }

    /**
     * Memory-only store under the lock that replaces any earlier waiting start.
     */
    static void rememberPendingEvaluation(String userId, String requestJson) {
        synchronized (pendingEvaluationLock) {
            pendingEvaluationRequest = new PendingEvaluation(userId, requestJson);
        }
    }

    /**
     * Writes memory first, then preferences with commit(), a synchronous write whose result is
     * logged. persisted is false when the context is null or the write fails, and the memory copy
     * stays either way.
     */
    private static void rememberPendingEvaluation(Context context, String userId, String requestJson) {
        rememberPendingEvaluation(userId, requestJson);
        boolean persisted = context != null
                && pendingPreferences(context).edit()
                .putString(KEY_PENDING_USER_ID, userId)
                .putString(KEY_PENDING_REQUEST_JSON, requestJson)
                .commit();
        Log.w(TAG, "remember pending evaluation userId:" + userId
                + " hasJson:" + (requestJson != null)
                + " persisted:" + persisted
                + " thread:" + Thread.currentThread().getName());
    }

    /**
     * Reads and clears in one locked step, so two callers cannot both receive the same waiting
     * start.
     */
    static PendingEvaluation consumePendingEvaluation() {
        synchronized (pendingEvaluationLock) {
            PendingEvaluation pendingEvaluation = pendingEvaluationRequest;
            pendingEvaluationRequest = null;
            return pendingEvaluation;
        }
    }

    /**
     * True if either store holds a waiting start; the preference read happens after the lock is
     * released.
     */
    private static boolean hasPendingEvaluation(Context context) {
        synchronized (pendingEvaluationLock) {
            if (pendingEvaluationRequest != null) {
                return true;
            }
        }
        return context != null && readPendingEvaluation(context) != null;
    }

    static void clearPendingEvaluation() {
        synchronized (pendingEvaluationLock) {
            pendingEvaluationRequest = null;
        }
    }

    /**
     * Reads the persisted copy only to report it in the log, then removes both keys with apply(),
     * which writes asynchronously. Without a context only memory is cleared.
     */
    private static void clearPendingEvaluation(Context context, String reason) {
        PendingEvaluation pendingEvaluation = consumePendingEvaluation();
        boolean hadPersistedPendingEvaluation = false;
        if (context != null) {
            hadPersistedPendingEvaluation = readPendingEvaluation(context) != null;
            clearPendingPreferences(context);
        }
        Log.w(TAG, "clear pending evaluation reason:" + reason
                + " hadMemoryPending:" + (pendingEvaluation != null)
                + " hadPersistedPending:" + hadPersistedPendingEvaluation
                + " thread:" + Thread.currentThread().getName());
    }

    /**
     * Prefers the memory copy and falls back to preferences only when memory is empty. With a
     * context the preference keys are removed in both cases, so the persisted copy cannot be
     * consumed a second time.
     */
    private static PendingEvaluation consumePendingEvaluation(Context context) {
        PendingEvaluation pendingEvaluation = consumePendingEvaluation();
        String source = "memory";
        if (pendingEvaluation == null && context != null) {
            pendingEvaluation = readPendingEvaluation(context);
            source = pendingEvaluation == null ? "none" : "prefs";
        }
        if (context != null) {
            clearPendingPreferences(context);
        }
        Log.w(TAG, "consume pending evaluation source:" + source
                + " hasPending:" + (pendingEvaluation != null)
                + " thread:" + Thread.currentThread().getName());
        return pendingEvaluation;
    }

    private static void logPendingEvaluation(Context context, String reason) {
        PendingEvaluation pendingEvaluation;
        synchronized (pendingEvaluationLock) {
            pendingEvaluation = pendingEvaluationRequest;
        }
        boolean persistedPending = context != null && readPendingEvaluation(context) != null;
        Log.w(TAG, "observe pending evaluation reason:" + reason
                + " hasMemoryPending:" + (pendingEvaluation != null)
                + " hasPersistedPending:" + persistedPending
                + " thread:" + Thread.currentThread().getName());
    }

    private static SharedPreferences pendingPreferences(Context context) {
        // Uses the application context and private mode, so the file belongs to this app alone.
        return context.getApplicationContext().getSharedPreferences(PENDING_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static PendingEvaluation readPendingEvaluation(Context context) {
        SharedPreferences prefs = pendingPreferences(context);
        String userId = prefs.getString(KEY_PENDING_USER_ID, null);
        String requestJson = prefs.getString(KEY_PENDING_REQUEST_JSON, null);
        // A start is present only if both keys are set; one key alone counts as none.
        if (userId == null || requestJson == null) {
            return null;
        }
        return new PendingEvaluation(userId, requestJson);
    }

    private static void clearPendingPreferences(Context context) {
        pendingPreferences(context).edit()
                .remove(KEY_PENDING_USER_ID)
                .remove(KEY_PENDING_REQUEST_JSON)
                .apply();
    }

    /**
     * Log form of the first grant entry: "null", "empty", or its number, e.g. 0 for
     * PERMISSION_GRANTED and -1 for PERMISSION_DENIED.
     */
    private static String grantResultToLogValue(int[] grantResults) {
        if (grantResults == null) {
            return "null";
        }
        if (grantResults.length == 0) {
            return "empty";
        }
        return String.valueOf(grantResults[0]);
    }

    /**
     * Only the first entry matters because each request here asks for one permission. A null or
     * empty array, which Android gives when the dialog is interrupted, counts as denied.
     */
    static boolean isRecordAudioGranted(int[] grantResults) {
        return grantResults != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns its argument unchanged, so recognition is stopped exactly when isRunning() reports
     * true.
     */
    static boolean shouldStopSherpaKeywordSpotting(boolean recognitionServiceRunning) {
        return recognitionServiceRunning;
    }

    private static void stopSherpaKeywordSpotting(Context context) {
        if (!shouldStopSherpaKeywordSpotting(SpeechSherpaRecognitionService.isRunning())) {
            Log.w(TAG, "skip stop Sherpa keyword spotting serviceRunning:false");
            return;
        }
        context.startService(SpeechSherpaRecognitionService.stopIntent(context));
    }

    /**
     * Whitespace-only strings count as blank because trim() removes them first.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Maps messages by exact text. A missing key or secret gives 60000, and either requestJson
     * message gives 70001. Every other message, such as "warrantId is required" or the parse
     * failure text from initEvaluation, gives 60001.
     */
    private static int errorCodeForValidationError(String message) {
        if ("appKey is required".equals(message) || "appSecret is required".equals(message)) {
            return 60000;
        }
        if ("requestJson must be a valid JSON object".equals(message)
                || "requestJson is required".equals(message)) {
            return 70001;
        }
        return 60001;
    }

    /**
     * Errors go out as "error" events through the service's sendEvent, with the payload built by
     * EventMessages.error.
     */
    private static void notifyError(int errorCode, String errorMessage) {
        SpeechSingSoundEvaluationService.sendEvent(
                "error",
                EventMessages.error(errorCode, errorMessage)
        );
    }

    private static AppActivity getActivity() {
        Context ctx = AppActivity.getContext();
        if (ctx instanceof AppActivity) {
            return (AppActivity) ctx;
        }
        ctx = SDKWrapper.getInstance().getContext();
        if (ctx instanceof AppActivity) {
            return (AppActivity) ctx;
        }
        return null;
    }

    /**
     * Immutable pair of the normalized user id and the validated request JSON, saved for a start
     * waiting on permission.
     */
    static final class PendingEvaluation {
        final String userId;
        final String requestJson;

        PendingEvaluation(String userId, String requestJson) {
            this.userId = userId;
            this.requestJson = requestJson;
        }
    }
}
