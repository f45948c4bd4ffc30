/*
 * Exposes static entry points that script code calls to drive a speech recognition service and its
 * segment recorder, mostly by sending intents through the current AppActivity. Starting
 * recognition needs the microphone permission. When it is missing, the keywords id, mode and
 * recording flag wait in static fields until handleRecordAudioPermissionResult gets the matching
 * request code and starts the service. Keyword file updates run one at a time on a background
 * executor and report through CocosMessageBridge on the "sherpa" channel.
 */
package org.cocos2dx.javascript.sdkservice;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raltanix.service.speechsegment.SpeechSherpaRecognitionService;
import com.raltanix.service.speechsegment.SegmentRecordingManager;
import com.raltanix.service.speechsegment.KeywordsFileManager;
import com.raltanix.service.singsound.SpeechSingSoundEvaluationService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bridge.CocosMessageBridge;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.service.SDKClass;

/**
 * 语音识别桥接服务
 */
public class SpeechSherpaKwsBridge extends SDKClass {

    private static final String TAG = "onKeywordDectected";
    /**
     * Request code 2001 differs from the evaluation bridge's 2002, so each
     * handleRecordAudioPermissionResult accepts only its own request and returns false for the
     * other.
     */
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 2001;
    /**
     * One worker thread runs keyword updates in submission order, so two updates never run at
     * once.
     */
    private static final ExecutorService keywordsUpdateExecutor = Executors.newSingleThreadExecutor();

    /**
     * Start request waiting on the permission dialog, or null when nothing waits.
     * pendingRecognitionMode and pendingRecordingEnabled are read only while this is non-null, and
     * startRecognition writes all three together.
     */
    private static Integer pendingKeywordsId = null;
    private static int pendingRecognitionMode = 1;
    private static boolean pendingRecordingEnabled = true;

    @Override
    public void onStart() {
        // Unsuspends segment recording when this SDK object's onStart hook runs; onStop below
        // suspends it again.
        SegmentRecordingManager.setSuspendedAsync(false);
    }

    @Override
    public void onStop() {
        SegmentRecordingManager.setSuspendedAsync(true);
    }

    /**
     * Tries AppActivity.getContext() first, then the SDKWrapper context, and returns null if
     * neither is an AppActivity. Every caller stops early on null, some with a log line and some
     * silently.
     */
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

    public static boolean configureSegmentRecording(int segmentsCount, int segmentDurationMs) {
        return SegmentRecordingManager.configureSegments(segmentsCount, segmentDurationMs);
    }

    public static String getRecordedSegments() {
        return SegmentRecordingManager.getRecordedSegments();
    }

    public static void playRecordedSegment(int segmentIndex, float playbackRate) {
        SegmentRecordingManager.playSegment(segmentIndex, playbackRate);
    }

    public static void stopRecordedSegmentPlayback() {
        SegmentRecordingManager.stopPlaybackAsync();
    }

    public static void startKeywordSpotting(int keywordsId) {
        startRecognition(keywordsId, 1);
    }

    public static void startKeywordSpotting(int keywordsId, boolean recordingEnabled) {
        startRecognition(keywordsId, 1, recordingEnabled);
    }

    /**
     * Mode 2 makes startRecognitionService build startPhoneticIntent.
     */
    public static void startPhoneticStreaming(int keywordsId) {
        startRecognition(keywordsId, 2);
    }

    public static void startPhoneticStreaming(int keywordsId, boolean recordingEnabled) {
        startRecognition(keywordsId, 2, recordingEnabled);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it clears any waiting
     * start, opens the dialog and returns false. The outcome arrives later in
     * handleRecordAudioPermissionResult, which, with no start waiting, posts a "permission"
     * message instead of starting recognition.
     */
    public static boolean requestRecordPermission() {
        AppActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[SpeechSherpaKwsBridge] AppActivity is not ready");
            return false;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        pendingKeywordsId = null;
        pendingRecognitionMode = 1;
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD_AUDIO_PERMISSION
        );
        return false;
    }

    public static void pauseKeywordSpotting() {
        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Control methods here only queue a command through startService and return before the
        // service acts on it.
        activity.startService(SpeechSherpaRecognitionService.newIntent(activity, "com.raltanix.service.asr2rhythm.action.SKIP"));
    }

    public static void resumeKeywordSpotting() {
        resumeKeywordSpotting("");
    }

    public static void nextRecordSegment() {
        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.startService(SpeechSherpaRecognitionService.newIntent(activity, "com.raltanix.service.asr2rhythm.action.NEXT_RECORD_SEGMENT"));
    }

    public static void nextKeywords(String keywords) {
        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.startService(SpeechSherpaRecognitionService.nextKeywordsIntent(activity, keywords));
    }

    public static void resumeKeywordSpotting(String keywords) {
        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.startService(SpeechSherpaRecognitionService.resumeIntent(
                activity,
                keywords
        ));
    }

    /**
     * Drops any start still waiting on the dialog before sending stop, even when no activity is
     * found, so a grant arriving afterwards posts only a "permission" message and does not restart
     * recognition.
     */
    public static void stopKeywordSpotting() {
        pendingKeywordsId = null;
        pendingRecognitionMode = 1;

        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.startService(SpeechSherpaRecognitionService.stopIntent(activity));
    }

    /**
     * Checks run on the calling thread in order. An empty URL or a missing activity only logs, and
     * a running recognition service posts a -1 result on "sherpa"/"keywords". Only then is the
     * update queued, and the worker posts 0 on success or -1 with the message of a
     * RuntimeException.
     */
    public static void updateKeywords(final String keywordsUrl) {
        if (TextUtils.isEmpty(keywordsUrl)) {
            Log.e(TAG, "[SpeechSherpaKwsBridge] Keywords update URL is empty");
            return;
        }

        final AppActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[SpeechSherpaKwsBridge] AppActivity is not ready");
            return;
        }

        if (shouldRejectKeywordsUpdate(SpeechSherpaRecognitionService.isRunning())) {
            CocosMessageBridge.postMessage("sherpa", "keywords",
                    CocosMessageBridge.createResult(-1, "请先停止语音识别后再更新关键词"));
            return;
        }

        keywordsUpdateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new KeywordsFileManager(activity).updateKeywords(keywordsUrl);
                    CocosMessageBridge.postMessage("sherpa", "keywords",
                            CocosMessageBridge.createResult(0, "关键词更新成功"));
                } catch (RuntimeException exception) {
                    Log.e(TAG, "[SpeechSherpaKwsBridge] Failed to update keywords", exception);
                    CocosMessageBridge.postMessage("sherpa", "keywords",
                            CocosMessageBridge.createResult(-1, "关键词更新失败: " + exception.getMessage()));
                }
            }
        });
    }
    /**
     * Returns its argument unchanged, so an update is refused exactly while isRunning() reports
     * true.
     */
    static boolean shouldRejectKeywordsUpdate(boolean recognitionServiceRunning) {
        return recognitionServiceRunning;
    }

    private static void startRecognition(int keywordsId, int recognitionMode) {
        startRecognition(keywordsId, recognitionMode, true);
    }

    /**
     * With permission granted it clears any older waiting start and starts at once. Otherwise it
     * stores all three arguments and asks. E.g. startKeywordSpotting(7) without permission stores
     * 7, mode 1 and true, and a later grant calls startRecognitionService with those values.
     */
    private static void startRecognition(int keywordsId, int recognitionMode, boolean recordingEnabled) {
        AppActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[SpeechSherpaKwsBridge] AppActivity is not ready");
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            pendingKeywordsId = null;
            pendingRecognitionMode = 1;
            startRecognitionService(activity, keywordsId, recognitionMode, recordingEnabled);
            return;
        }

        pendingKeywordsId = keywordsId;
        pendingRecognitionMode = recognitionMode;
        pendingRecordingEnabled = recordingEnabled;
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD_AUDIO_PERMISSION
        );
    }

    /**
     * Any mode other than 1 takes the phonetic branch, so mode 3 behaves like mode 2. The
     * recording flag is attached under one key to whichever intent was built.
     */
    private static void startRecognitionService(Context context, int keywordsId, int recognitionMode, boolean recordingEnabled) {
        // 开始识别前先删除当前评测。
        context.startService(SpeechSingSoundEvaluationService.newDeleteIntent(context));
        Intent serviceIntent;
        if (recognitionMode == 1) {
            serviceIntent = SpeechSherpaRecognitionService.startIntent(context, keywordsId);
        } else {
            serviceIntent = SpeechSherpaRecognitionService.startPhoneticIntent(context, keywordsId);
        }
        serviceIntent.putExtra("sherpa.recordingEnabled", recordingEnabled);
        // From API 26 the intent goes through startForegroundService, which Android requires of a
        // service started in the background; older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Returns false for other request codes so the caller can pass the result on. Only the first
     * grant entry is checked, matching the single permission asked for. A grant with a waiting
     * start launches it, a grant without one posts 0 on "permission", and a denial posts -1. The
     * waiting start is cleared in every handled case, so a denied or activity-less request is
     * dropped, not retried.
     */
    public static boolean handleRecordAudioPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_RECORD_AUDIO_PERMISSION) {
            return false;
        }

        boolean granted = grantResults != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            if (pendingKeywordsId != null) {
                AppActivity activity = getActivity();
                if (activity != null) {
                    startRecognitionService(activity, pendingKeywordsId, pendingRecognitionMode, pendingRecordingEnabled);
                }
            } else {
                CocosMessageBridge.postMessage("sherpa", "permission",
                        CocosMessageBridge.createResult(0, "麦克风已授权"));
            }
        } else {
            Log.w(TAG, "[SpeechSherpaKwsBridge] RECORD_AUDIO permission denied");
            CocosMessageBridge.postMessage("sherpa", "permission",
                    CocosMessageBridge.createResult(-1, "麦克风未授权"));
        }

        pendingKeywordsId = null;
        pendingRecognitionMode = 1;
        return true;
    }
}
