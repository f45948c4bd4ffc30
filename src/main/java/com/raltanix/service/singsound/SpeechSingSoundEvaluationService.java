/*
 * Runs a background Android service that drives a SingEngine speech recorder and evaluator, and
 * reports what it does to a JavaScript layer. Callers build intents with the static factory
 * methods. onStartCommand turns each action into a task on a single-thread executor, so init,
 * start, stop, cancel, delete and playback run one at a time in arrival order. The engine
 * reference is shared with engine callbacks under `lock`. Auth settings are cached in a static
 * field and persisted in SharedPreferences, so a START with no live engine can rebuild it and
 * replay itself once onReady fires. Engine callbacks become named events sent through
 * CocosMessageBridge, and AudioInputOwner is held from start until end, record stop, cancel,
 * failure or release.
 */
package com.raltanix.service.singsound;

import events.EventMessages;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import singengine.AudioType;
import singengine.RecognitionResult;
import singengine.ServerType;

import com.xs.BaseSingEngine;
import com.xs.SingEngine;
import com.xs.impl.AudioErrorCallback;
import com.xs.impl.ResultListener;
import com.xs.impl.WarrantIdNeedUpdateCallback;

import audio.AudioInputOwner;
import bridge.CocosMessageBridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started-only service; every piece of work after onCreate runs on `executor`, except onDestroy's
 * release and the engine callbacks.
 */
public class SpeechSingSoundEvaluationService extends Service {
    private static final String TAG = "SpeechSingSoundService";

    private static final String ACTION_INIT =
        "com.raltanix.service.singsound.action.INIT";
    private static final String ACTION_START =
        "com.raltanix.service.singsound.action.START";
    private static final String ACTION_STOP =
        "com.raltanix.service.singsound.action.STOP";
    private static final String ACTION_CANCEL =
        "com.raltanix.service.singsound.action.CANCEL";
    private static final String ACTION_DELETE =
        "com.raltanix.service.singsound.action.DELETE";
    private static final String ACTION_PLAYBACK =
        "com.raltanix.service.singsound.action.PLAYBACK";
    private static final String ACTION_STOP_PLAYBACK =
        "com.raltanix.service.singsound.action.STOP_PLAYBACK";

    private static final String EXTRA_APP_KEY =
        "com.raltanix.service.singsound.extra.APP_KEY";
    private static final String EXTRA_APP_SECRET =
        "com.raltanix.service.singsound.extra.APP_SECRET";
    private static final String EXTRA_WARRANT_ID =
        "com.raltanix.service.singsound.extra.WARRANT_ID";
    private static final String EXTRA_AUTH_TIMEOUT =
        "com.raltanix.service.singsound.extra.AUTH_TIMEOUT";
    private static final String EXTRA_API_ADDR =
        "com.raltanix.service.singsound.extra.API_ADDR";
    private static final String EXTRA_USER_ID =
        "com.raltanix.service.singsound.extra.USER_ID";
    private static final String EXTRA_REQUEST_JSON =
        "com.raltanix.service.singsound.extra.REQUEST_JSON";
    private static final String EXTRA_WAV_PATH =
        "com.raltanix.service.singsound.extra.WAV_PATH";

    private static final String AUTH_PREFS = "speech_singsound_evaluation_service";
    /**
     * Guards every read and write of `engine`, because the executor thread swaps it while engine
     * callbacks such as onResult read it.
     */
    private final Object lock = new Object();

    private SingEngine engine;
    private ExecutorService executor;
    /**
     * Static, so it outlives a destroyed service instance in the same process; saveAuthConfig sets
     * it and loadAuthConfig fills it lazily from preferences, keeping only valid configs.
     */
    private static volatile AuthConfig authConfig;
    /**
     * Recording path of the most recent result; playback falls back to it when no path is given.
     * The setter maps null to "", so it is never null.
     */
    private static volatile String lastWavPath = "";
    /**
     * At most one START deferred until a rebuilt engine reports onReady.
     */
    private PendingStart pendingStart;

    /**
     * The API address is trimmed here (null becomes ""). A missing or zero timeout yields a config
     * that loadAuthConfig later rejects.
     */
    public static Intent newInitIntent(
        Context context,
        String appKey,
        String appSecret,
        String warrantId,
        long authTimeout,
        String apiAddr) {
        Intent intent = new Intent(context, SpeechSingSoundEvaluationService.class);
        intent.setAction(ACTION_INIT);
        intent.putExtra(EXTRA_APP_KEY, appKey);
        intent.putExtra(EXTRA_APP_SECRET, appSecret);
        intent.putExtra(EXTRA_WARRANT_ID, warrantId);
        intent.putExtra(EXTRA_AUTH_TIMEOUT, authTimeout);
        intent.putExtra(EXTRA_API_ADDR, trimOrEmpty(apiAddr));
        return intent;
    }

    /**
     * requestJson may be null or empty; startEvaluation then sends an empty JSON object to the
     * engine.
     */
    public static Intent newStartIntent(Context context, String userId, String requestJson) {
        Intent intent = new Intent(context, SpeechSingSoundEvaluationService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_REQUEST_JSON, requestJson);
        return intent;
    }

    /**
     * Action-only intents; the handler acts on whatever engine is current when its task runs.
     */
    public static Intent newStopIntent(Context context) {
        return buildActionIntent(context, ACTION_STOP);
    }

    public static Intent newCancelIntent(Context context) {
        return buildActionIntent(context, ACTION_CANCEL);
    }

    /**
     * Besides deleting the engine, this action stops the service.
     */
    public static Intent newDeleteIntent(Context context) {
        return buildActionIntent(context, ACTION_DELETE);
    }

    /**
     * A null or empty wavPath makes playback use the last result's recording.
     */
    public static Intent newPlaybackIntent(Context context, String wavPath) {
        Intent intent = new Intent(context, SpeechSingSoundEvaluationService.class);
        intent.setAction(ACTION_PLAYBACK);
        intent.putExtra(EXTRA_WAV_PATH, wavPath);
        return intent;
    }

    public static Intent newStopPlaybackIntent(Context context) {
        return buildActionIntent(context, ACTION_STOP_PLAYBACK);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread makes every queued action serial, so initEngine and startEvaluation
        // never overlap and pendingStart is only touched from this thread.
        executor = Executors.newSingleThreadExecutor();
        Log.w(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action is ignored, as is any action not listed below.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            Log.w(TAG, "onStartCommand action:" + action);

            if (ACTION_INIT.equals(action)) {
                final String appKey = intent.getStringExtra(EXTRA_APP_KEY);
                final String appSecret = intent.getStringExtra(EXTRA_APP_SECRET);
                final String warrantId = intent.getStringExtra(EXTRA_WARRANT_ID);
                // Defaults to 0 when absent, and a zero timeout makes AuthConfig.isValid false.
                final long authTimeout = intent.getLongExtra(EXTRA_AUTH_TIMEOUT, 0);
                final String apiAddr = intent.getStringExtra(EXTRA_API_ADDR);
                // The config is saved on the calling thread before the init task runs, so even if
                // this init fails, a later START can rebuild from it.
                saveAuthConfig(new AuthConfig(appKey, appSecret, warrantId, authTimeout, apiAddr));
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        initEngine(appKey, appSecret, warrantId, authTimeout, apiAddr);
                    }
                });
            } else if (ACTION_START.equals(action)) {
                final String userId = intent.getStringExtra(EXTRA_USER_ID);
                final String requestJson = intent.getStringExtra(EXTRA_REQUEST_JSON);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        startEvaluation(userId, requestJson);
                    }
                });
            } else if (ACTION_STOP.equals(action)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopEvaluation();
                    }
                });
            } else if (ACTION_CANCEL.equals(action)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        cancelEvaluation();
                    }
                });
            } else if (ACTION_DELETE.equals(action)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        releaseEngine(true);
                    }
                });
            } else if (ACTION_PLAYBACK.equals(action)) {
                final String wavPath = intent.getStringExtra(EXTRA_WAV_PATH);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        playback(wavPath);
                    }
                });
            } else if (ACTION_STOP_PLAYBACK.equals(action)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayback();
                    }
                });
            }
        }

        // The system will not recreate the service after killing it, so queued actions are not
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy");
        // Runs on the main thread rather than the executor. It passes false because the service is
        // already being destroyed and stopSelf would be pointless.
        releaseEngine(false);
        if (executor != null) {
            // Interrupts the running task and drops queued ones, so a START waiting here is lost.
            executor.shutdownNow();
            executor = null;
        }
        super.onDestroy();
    }

    private static Intent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, SpeechSingSoundEvaluationService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Whitespace counts as blank: "  " gives true, " a " gives false.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the cached config if valid, otherwise rebuilds it from preferences. For example,
     * with no stored auth_timeout the value is 0, isValid fails, null is returned and the cache is
     * left unchanged.
     */
    private AuthConfig loadAuthConfig() {
        AuthConfig cached = authConfig;
        if (cached != null && cached.isValid()) {
            return cached;
        }

        SharedPreferences prefs = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE);
        AuthConfig config = new AuthConfig(
            prefs.getString("app_key", null),
            prefs.getString("app_secret", null),
            prefs.getString("warrant_id", null),
            prefs.getLong("auth_timeout", 0L),
            prefs.getString("api_addr", ""));
        if (!config.isValid()) {
            return null;
        }
        authConfig = config;
        return config;
    }

    /**
     * Passing null clears the in-memory cache but leaves the stored values untouched. apply()
     * writes to disk asynchronously.
     */
    private void saveAuthConfig(AuthConfig config) {
        authConfig = config;
        if (config == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE);
        prefs.edit()
            .putString("app_key", config.appKey)
            .putString("app_secret", config.appSecret)
            .putString("warrant_id", config.warrantId)
            .putLong("auth_timeout", config.authTimeout)
            .putString("api_addr", config.apiAddr)
            .apply();
    }

     /**
      * Immutable auth values. The three strings must be non-blank and the timeout positive for the
      * config to count as valid; apiAddr is optional and normalised to a trimmed string.
      */
     static final class AuthConfig {
        final String appKey;
        final String appSecret;
        final String warrantId;
        final long authTimeout;
        final String apiAddr;

        AuthConfig(String appKey, String appSecret, String warrantId, long authTimeout, String apiAddr) {
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.warrantId = warrantId;
            this.authTimeout = authTimeout;
            this.apiAddr = trimOrEmpty(apiAddr);
        }

        boolean isValid() {
            return !isBlank(appKey)
                 && !isBlank(appSecret)
                 && !isBlank(warrantId)
                 && authTimeout > 0;
        }
    }

    /**
     * Arguments of a START that arrived while no engine existed, replayed from onReady.
     */
    private static final class PendingStart {
        final String userId;
        final String requestJson;

        PendingStart(String userId, String requestJson) {
            this.userId = userId;
            this.requestJson = requestJson;
        }
    }


    /**
     * Builds a fresh engine on the executor thread, always deleting any previous one first so only
     * one engine exists at a time.
     */
    private  void initEngine(final String appKey,
                             final String appSecret,
                             final String warrantId,
                             final long authTimeout,
                             final String apiAddr) {
        try {
            releaseEngine(false);
            final String customApiAddr = trimOrEmpty(apiAddr);
            final SingEngine newEngine = SingEngine.newInstance(getApplicationContext());
            // Listener and callbacks are attached before createEngine, so readiness and error
            // events from creation are not missed.
            newEngine.setListener(createResultListener());
            newEngine.setAudioErrorCallback(createAudioErrorCallback());
            newEngine.setWarrantIdNeedUpdateCallback(createWarrantIdUpdateCallback());
            newEngine.setAudioType(AudioType.WAV);
            newEngine.setServerType(getServerType());
            // A custom server address is applied only when non-blank; otherwise the engine keeps
            // the server type set above.
            if (!isBlank(customApiAddr)) {
                newEngine.setCustomServerAPI(customApiAddr);
            }
            newEngine.setLogLevel(4L);
            newEngine.enableVolume();
            newEngine.setOpenVad(false, null);
            newEngine.setAuthInfo(warrantId, authTimeout);
            // The init config is produced by the engine's own builder from the key and secret.
            newEngine.setNewCfg(newEngine.buildInitJson(appKey, appSecret));
            // Published before createEngine so that a START replayed from onReady finds a non-null
            // engine.
            synchronized (lock) {
                engine = newEngine;
            }
            // Creation is last; the engine reports readiness later through onReady.
            newEngine.createEngine(appKey);
        } catch (Exception e) {
            Log.e(TAG,"Failed to init SingSound engine", e);
            // A half-built engine is not kept, nor the start that waited for it, so the next START
            // rebuilds the engine from the saved config.
            releaseEngine(false);
            pendingStart = null;
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(60001, "引擎初始化失败，请检查初始化引擎参数。"));
        }
    }

    private void startEvaluation(String userId, String requestJson) {
        
        // Checked before anything else, so a START without permission is neither deferred nor
        // allowed to trigger a rebuild; it only reports error 70006.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            //判断是否有录音权限
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(70006,  "没有开启录音权限。"));
            return;
        }
        BaseSingEngine currentEngine;
        synchronized (lock) {
            currentEngine = engine;
        }
        // With no engine, the start is deferred and the engine rebuilt from the saved config; with
        // no valid config, error 60000 is reported and nothing is queued.
        if (currentEngine == null) {
            AuthConfig config = loadAuthConfig();
            if (config == null || !config.isValid()) {
                SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(60000,  "没有配置 appKey，secretKey。"));
                return;
            }
            Log.w(TAG, "SingSound engine is not initialized, re-init before start");
            // Only one pending start is kept, so a second START that arrives before onReady
            // replaces the first. The field is touched only on the executor thread, here, in a
            // failed initEngine and in the onReady task.
            pendingStart = new PendingStart(userId, requestJson);
            // initEngine runs synchronously here; the deferred start resumes in the task onReady
            // queues behind this one.
            initEngine(config.appKey, config.appSecret, config.warrantId, config.authTimeout, config.apiAddr);
            return;
        }
        try {
            // Audio input is claimed before starting. Every failure path below releases it; a
            // successful run releases it in onEnd, onRecordStop or cancel.
            AudioInputOwner.acquire("singsound");
            // Null or empty request text becomes {}; malformed text throws JSONException and
            // reports 70001.
            final JSONObject params = TextUtils.isEmpty(requestJson) ? new JSONObject() : new JSONObject(requestJson);
            currentEngine.setStartCfg(currentEngine.buildStartJson(userId, params));
            currentEngine.start();
        } catch (JSONException e) {
            AudioInputOwner.release("singsound");
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(70001,  "引擎评测失败，错误描述参考返回结果。"));
        } catch (Exception e) {
            Log.e(TAG, "Failed to start SingSound evaluation", e);
            AudioInputOwner.release("singsound");
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(70004,  "录音开启失败。"));
        }
    }

    private void stopEvaluation() {
        BaseSingEngine currentEngine;
        synchronized (lock) {
            currentEngine = engine;
        }
        // Without an engine, stop does nothing and sends no event.
        if (currentEngine == null) {
            return;
        }
        try {
            currentEngine.stop();
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop SingSound evaluation", e);
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(70002,"引擎停止失败。"));
        }
    }

    private void cancelEvaluation() {
        BaseSingEngine currentEngine;
        synchronized (lock) {
            currentEngine = engine;
        }
        // Cancel always releases audio input: when there is no engine, and in finally whether
        // cancel succeeded or threw (which reports 70003).
        if (currentEngine == null) {
            AudioInputOwner.release("singsound");
            return;
        }
        try {
            currentEngine.cancel();
        } catch (Exception e) {
            Log.e(TAG, "Failed to cancel SingSound evaluation", e);
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(70003, "引擎取消失败。"));
        } finally {
            AudioInputOwner.release("singsound");
        }
    }

    /**
     * The engine field is cleared under the lock before deletion, so later tasks and callbacks
     * already see no engine. deleteSafe is tried first, then delete; error 70010 is sent only if
     * both throw.
     */
    private void releaseEngine(boolean stopServiceAfterDelete) {
        BaseSingEngine oldEngine;
        synchronized (lock) {
            oldEngine = engine;
            engine = null;
        }
        if (oldEngine != null) {
            try {
                oldEngine.deleteSafe();
            } catch (Exception e) {
                Log.w(TAG, "deleteSafe failed, try delete", e);
                try {
                    oldEngine.delete();
                } catch (Exception deleteException) {
                    Log.e(TAG, "Failed to delete SingSound engine", deleteException);
                    SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(70010, "销毁引擎失败。"));
                }
            }
        }
        // Audio input is released even when there was no engine; stopSelf runs only for the DELETE
        // action.
        AudioInputOwner.release("singsound");
        if (stopServiceAfterDelete) {
            stopSelf();
        }
    }

    private void playback(String wavPath) {
        BaseSingEngine currentEngine;
        synchronized (lock) {
            currentEngine = engine;
        }
        // Playback needs a live engine and, unlike START, does not rebuild one; it reports 60001
        // instead.
        if (currentEngine == null) {
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(60001, "引擎初始化失败，请检查初始化引擎参数。"));
            return;
        }
        
        String path = wavPath;
        // With an empty path the last result's recording is used; if none was recorded yet, that
        // is "" as well.
        if (TextUtils.isEmpty(path))
        {
            path = lastWavPath;
            Log.i(TAG,"playback last wav record:" + path);
        }
        try {
            currentEngine.playback(path);
        } catch (Exception e) {
            Log.e(TAG, "Failed to playback SingSound recording", e);
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(70011, "读取本地音频文件失败。"));
        }
    }

    private void stopPlayback() {
        BaseSingEngine currentEngine;
        synchronized (lock) {
            currentEngine = engine;
        }
        if (currentEngine == null) {
            // Like playback, stopping playback needs a live engine and reports 60001 without one.
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(60001, "引擎初始化失败，请检查初始化引擎参数。"));
            return;
        }
        try {
            currentEngine.stopPlayBack();
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop playback SingSound recording", e);
            SpeechSingSoundEvaluationService.sendEvent("error", EventMessages.error(50001, "停止回放录音失败。"));
        }
    }

    /**
     * Only forwards the notice with an empty payload; new auth values reach the engine only
     * through a later INIT intent.
     */
    private static WarrantIdNeedUpdateCallback createWarrantIdUpdateCallback() {
        return new WarrantIdNeedUpdateCallback() {
            @Override
            public void onWarrantIdNeedUpdate() {
                sendEvent("warrantNeedUpdate", EventMessages.empty());
            }
        };
    }


    /**
     * Each callback is turned into a named event for the JavaScript side. Several callbacks also
     * release audio input, so one session may release it more than once.
     */
    private ResultListener createResultListener() {
        return new ResultListener() {
            @Override
            public void onRecordLengthOut() {
                sendEvent("recordLengthOut", EventMessages.empty());
            }

            @Override
            public void onUpdateVolume(int volume) {
                sendEvent("volume", EventMessages.volume(volume));
            }

            @Override
            public void onBegin() {
                sendEvent("begin", EventMessages.empty());
            }

            @Override
            public void onEnd(RecognitionResult recognitionResult) {
                
                // Audio input is released before reporting. A null result is still reported, as
                // code 0 with empty strings.
                AudioInputOwner.release("singsound");
                if (recognitionResult == null) {
                    sendEvent("end", EventMessages.end(0, "", "", "", "", ""));
                    return;
                }
                sendEvent("end", EventMessages.end(
                    recognitionResult.getCode(),
                    recognitionResult.getMessage(),
                    recognitionResult.getDetail(),
                    recognitionResult.getReason(),
                    recognitionResult.getSource(),
                    recognitionResult.getData()
                    
                    ));
            }

            @Override
            public void onResult(JSONObject resultJson) {
                // The path comes from the engine current at callback time, or "" once it has been
                // released. A null path is stored as "" but passed to the result event unchanged.
                String wavPath = "";
                BaseSingEngine currentEngine;
                synchronized (lock) {
                    currentEngine = engine;
                }
                if (currentEngine != null) {
                    wavPath = currentEngine.getWavPath();
                }
                setLastWavPath(wavPath == null ? "" : wavPath);

                sendEvent("result", EventMessages.result(resultJson, wavPath));
            }

            @Override
            public void onReady() {
                // The pending start is queued rather than run here, so it executes on the executor
                // thread after the current task, like every other access to pendingStart. After
                // onDestroy the executor is null and nothing is queued.
                sendEvent("ready", EventMessages.empty());
                if (executor != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Taken and cleared before running, so a deferred start is replayed at
                            // most once. If the engine is gone again, startEvaluation may defer it
                            // anew.
                            PendingStart start = pendingStart;
                            pendingStart = null;
                            if (start != null) {
                                Log.w(TAG, "continue pending start after engine ready");
                                startEvaluation(start.userId, start.requestJson);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFrontVadTimeOut() {
                sendEvent("frontVadTimeout", EventMessages.empty());
            }

            @Override
            public void onBackVadTimeOut() {
                sendEvent("backVadTimeout", EventMessages.empty());
            }

            @Override
            public void onRecordStop() {
                // Recording has stopped, so audio input is released now rather than waiting for
                // onEnd.
                AudioInputOwner.release("singsound");
                sendEvent("recordStop", EventMessages.empty());
            }

            @Override
            public void onPlayCompeleted() {
                sendEvent("playCompleted", EventMessages.empty());
            }

            // Raw recording buffers are ignored; only volume, results and state changes are
            // forwarded.
            @Override
            public void onRecordingBuffer(byte[] data, int dataLength) {
            }
        };
    }

    private AudioErrorCallback createAudioErrorCallback() {
        return new AudioErrorCallback() {

			@Override
			public void onAudioError(int errorCode) {
				// The engine's audio error code is forwarded unchanged.
				sendEvent("audioError",  EventMessages.audioError(errorCode));
			}
		};
    }

    /**
     * Every event goes to one JavaScript function as an event name plus a string payload. It is
     * static so the static warrant callback and outside code can use it.
     */
    public static void sendEvent(String eventName, String data) {
        CocosMessageBridge.callJsFunction("cc.CCSDKToJSManager.getInstance().onSingSoundEvent", eventName, data);
    }

    /**
     * Always selects the cloud server type; a custom API address from INIT is applied on top of
     * it.
     */
    static ServerType getServerType() {
        return ServerType.CLOUD;
    }

    /**
     * Never returns null, because the setter stores "" in place of null.
     */
    public static String getLastWavPath()
    {
        return lastWavPath == null ? "" : lastWavPath;
    }
    private static void setLastWavPath(String lastWavPath) {
        SpeechSingSoundEvaluationService.lastWavPath = lastWavPath == null ? "" : lastWavPath;
    }
}
