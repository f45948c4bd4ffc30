/*
 * Runs keyword spotting as a foreground service driven by intents that the static factories build.
 * onStartCommand enters the foreground and sets running for start actions, then queues each
 * command for handle, which dispatches to start, resume, stop and the keyword switches. start
 * builds the native pipeline and schedules poll every 40 ms. poll forwards recognition events to
 * JS only when their generation matches the current token from requestToken. stop tears everything
 * down and releases the microphone, and handle stops the service whenever a command leaves no
 * voice manager.
 */
package com.raltanix.service.speechsegment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import audio.AudioInputOwner;
import bridge.CocosMessageBridge;

import com.google.gson.JsonObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that owns the microphone for keyword spotting. Every command and the result
 * poll run on one worker thread, so the native pipeline is only touched from there.
 */
public class SpeechSherpaRecognitionService extends Service {
    private static final String TAG = "onKeywordDectected";
    private static final String ACTION_PREFIX = "com.raltanix.service.asr2rhythm.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_START_PHONETIC = ACTION_PREFIX + "START_PHONETIC";
    static final String ACTION_SKIP = ACTION_PREFIX + "SKIP";
    static final String ACTION_RESUME = ACTION_PREFIX + "RESUME";
    static final String ACTION_NEXT_KEYWORDS = ACTION_PREFIX + "NEXT_KEYWORDS";
    static final String ACTION_NEXT_RECORD_SEGMENT = ACTION_PREFIX + "NEXT_RECORD_SEGMENT";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String EXTRA_KEYWORDS_ID = "sherpa.keywordsId";
    static final String EXTRA_KEYWORDS = "sherpa.keywords";
    static final String EXTRA_RECORDING_ENABLED = "sherpa.recordingEnabled";
    private static final String CHANNEL_ID = "sherpa_recognition";
    private static final int NOTIFICATION_ID = 2001;
    private static final long POLL_INTERVAL_MS = 40L;

    /**
     * Static so that callers can query it without a service instance. It is volatile because the
     * main thread sets it in onStartCommand while the worker clears it in stop.
     */
    private static volatile boolean running;

    /**
     * A single thread, so queued commands run strictly in arrival order and never overlap a poll
     * tick.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final RequestToken requestToken = new RequestToken();
    /**
     * Null means idle. It is volatile because setPaused may read it from outside the worker.
     */
    private volatile PhoneticVoiceManager voiceManager;
    private ScheduledFuture<?> poller;
    /**
     * A native stream handle, with 0L meaning none. Keyword switches return a replacement handle,
     * which must be stored here so that later drains and the release in stop use the live one.
     */
    private long stream;
    private long token;
    /**
     * Remembered from start because poll passes it to drainResults and resume passes it to
     * beginInterval.
     */
    private int keywordsId;

    public static Intent newIntent(Context context, String action) {
        return new Intent(context, SpeechSherpaRecognitionService.class).setAction(action);
    }

    public static Intent startIntent(Context context, int keywordsId) {
        return newIntent(context, ACTION_START).putExtra(EXTRA_KEYWORDS_ID, keywordsId);
    }

    public static Intent startPhoneticIntent(Context context, int keywordsId) {
        return newIntent(context, ACTION_START_PHONETIC).putExtra(EXTRA_KEYWORDS_ID, keywordsId);
    }

    public static Intent resumeIntent(Context context, String keywords) {
        return newIntent(context, ACTION_RESUME).putExtra(EXTRA_KEYWORDS, keywords);
    }

    public static Intent nextKeywordsIntent(Context context, String keywords) {
        return newIntent(context, ACTION_NEXT_KEYWORDS).putExtra(EXTRA_KEYWORDS, keywords);
    }

    public static Intent stopIntent(Context context) {
        return newIntent(context, ACTION_STOP);
    }

    /** True from a start until its stop has released the microphone. */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action. handle matches nothing for it, and then stops the
        // service if no manager is loaded.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action) || ACTION_START_PHONETIC.equals(action)) {
            // Done on the calling thread before start is queued, so isRunning is already true as
            // soon as the start command returns.
            startForegroundNotification();
            running = true;
        }
        worker.execute(() -> handle(action, intent));
        // The system will not recreate the service after killing it; a new start intent is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued behind any pending commands. shutdown still runs this already submitted stop
        // while refusing new work.
        worker.execute(() -> {
            if (voiceManager != null) {
                stop();
            }
        });
        worker.shutdown();
        super.onDestroy();
    }

    /** Called by SegmentRecordingManager.nextSegment on the worker: the next keyword and segment. */
    void switchSegment() {
        // Writes stream without synchronization, so it relies on being called from the worker,
        // like every other access to stream.
        stream = voiceManager.advanceKeyword(stream);
    }

    /** Suspends or resumes the native capture; false when the microphone could not follow. */
    boolean setPaused(boolean paused) {
        // A local copy, so that a stop clearing the field between the null check and the call
        // cannot cause a NullPointerException. With no manager there is nothing to pause, which
        // counts as success.
        PhoneticVoiceManager manager = voiceManager;
        return manager == null || manager.suspendCapture(paused);
    }

    private void handle(String action, Intent intent) {
        String keywords = intent == null ? null : intent.getStringExtra(EXTRA_KEYWORDS);
        try {
            if (ACTION_START.equals(action) || ACTION_START_PHONETIC.equals(action)) {
                // The intent is non-null here because the action matched. Missing extras default
                // to keywords id 0 with recording enabled.
                start(intent.getIntExtra(EXTRA_KEYWORDS_ID, 0), intent.getBooleanExtra(EXTRA_RECORDING_ENABLED, true));
            } else if (ACTION_NEXT_RECORD_SEGMENT.equals(action)) {
                // Unlike the branches below, this one does not require a loaded manager.
                SegmentRecordingManager.nextSegment();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (voiceManager != null && ACTION_SKIP.equals(action)) {
                SegmentRecordingManager.pauseSegment();
                voiceManager.finishInterval();
            } else if (voiceManager != null && ACTION_RESUME.equals(action)) {
                resume(keywords);
            } else if (voiceManager != null && ACTION_NEXT_KEYWORDS.equals(action)) {
                // Empty keywords move on to the next keyword, while a name binds that keyword. A
                // returned 0L means the keywords are unknown. The throw comes before the
                // assignment, so stream keeps its old handle.
                long next = TextUtils.isEmpty(keywords)
                        ? voiceManager.advanceKeyword(stream) : voiceManager.bindKeyword(keywords, stream);
                if (next == 0L) {
                    throw new IllegalArgumentException("Unknown keywords: " + keywords);
                }
                stream = next;
            }
        } catch (RuntimeException error) {
            Log.e(TAG, "[SpeechSherpaRecognitionService] " + action + " failed", error);
            CocosMessageBridge.postMessage("sherpa", "error", CocosMessageBridge.createResult(-1, String.valueOf(error.getMessage())));
            if (ACTION_START.equals(action) || ACTION_START_PHONETIC.equals(action)) {
                stop();
            }
        }
        // Reached after every command, including a stop, a failed start and a stray command while
        // idle.
        if (voiceManager == null) {
            stopSelf();
        }
    }

    private void start(int id, boolean recordingEnabled) {
        // Restarting over a live session: stop clears running, so it is set again.
        if (voiceManager != null) {
            stop();
            running = true;
        }
        keywordsId = id;
        // Issued first so that setDelivery can tag results with this generation. It is activated
        // only after the recorder runs, which is when poll starts accepting events that carry it.
        token = requestToken.issue();
        AudioInputOwner.acquire("sherpa");
        // Assigned before initialize, so a failure in any later step leaves the field set. The
        // catch in handle then calls stop, which releases the stream, the manager and the
        // microphone.
        voiceManager = new PhoneticVoiceManager(this);
        voiceManager.initialize(id);
        stream = voiceManager.createStream();
        voiceManager.setDelivery(voiceManager.isSingleKeywordMode(), token);
        voiceManager.startRecorder();
        requestToken.activate(token);
        SegmentRecordingManager.startRecording(recordingEnabled, this, id);
        // Scheduled on the same worker with a fixed delay, so ticks start 40 ms after the previous
        // one ends and never run alongside a command.
        poller = worker.scheduleWithFixedDelay(this::poll, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void resume(String keywords) {
        // Empty keywords resume with the current binding unchanged.
        boolean rebind = !TextUtils.isEmpty(keywords);
        // Validated before a token is issued, so unknown keywords leave the token, the stream and
        // the binding untouched.
        if (rebind && !voiceManager.hasKeyword(keywords)) {
            throw new IllegalArgumentException("Unknown keywords: " + keywords);
        }
        // A fresh generation for every resume, so events still tagged with the previous token are
        // filtered out by poll.
        token = requestToken.issue();
        if (rebind) {
            stream = voiceManager.replaceKeywordBinding(keywords, stream, true, token);
        }
        requestToken.activate(token);
        SegmentRecordingManager.resumeWithKeywords(keywords);
        voiceManager.beginInterval(token, keywordsId, 0L);
    }

    private void poll() {
        // A local copy guards against the field being cleared, as in setPaused.
        PhoneticVoiceManager manager = voiceManager;
        if (manager == null) {
            return;
        }
        try {
            for (RecognitionEvent event : manager.drainResults(keywordsId, stream)) {
                // startMs carries the delivery generation: results of a retired binding are dropped.
                if (requestToken.isCurrent(event.getStartMs())) {
                    CocosMessageBridge.postMessage("sherpa", event.getType(), toJson(event));
                }
            }
            // Segment recording events are pumped in the same tick as the recognition results.
            SegmentRecordingManager.pollRecordingEvents();
        } catch (RuntimeException error) {
            Log.e(TAG, "[SpeechSherpaRecognitionService] poll failed", error);
        }
    }

    private void stop() {
        // No interrupt is needed, because stop itself runs on the worker and a tick cannot be in
        // progress.
        if (poller != null) {
            poller.cancel(false);
            poller = null;
        }
        SegmentRecordingManager.stopRecording(this);
        PhoneticVoiceManager manager = voiceManager;
        // A second stop finds no manager and does not touch the microphone again. The resets below
        // still run every time.
        if (manager != null) {
            manager.releaseStream(stream);
            manager.release();
            voiceManager = null;
            AudioInputOwner.release("sherpa");
        }
        stream = 0L;
        running = false;
        // true also removes the ongoing notification.
        stopForeground(true);
    }

    private static JsonObject toJson(RecognitionEvent event) {
        // Starts from the standard {"code":0,"message":...} envelope and adds every event field.
        // startMs still carries the delivery generation.
        JsonObject data = CocosMessageBridge.createResult(0, "识别结果");
        data.addProperty("type", event.getType());
        data.addProperty("index", event.getIndex());
        data.addProperty("phonetic", event.getPhonetic());
        data.addProperty("pinyin", event.getPinyin());
        data.addProperty("confidence", event.getConfidence());
        data.addProperty("isFinal", event.isFinal());
        data.addProperty("timestampMs", event.getTimestampMs());
        data.addProperty("startMs", event.getStartMs());
        data.addProperty("endMs", event.getEndMs());
        data.addProperty("text", event.getText());
        return data;
    }

    private void startForegroundNotification() {
        Notification.Builder builder;
        // Notification channels exist from Android O on. Creating one with the same id on every
        // start simply reuses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Speech", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Speech")
                .setOngoing(true)
                .build());
    }
}
