/*
 * Coordinates segmented recording in the native keyword engine with AudioTrack playback of
 * recorded segments, and forwards status events to the Cocos side. All state sits in static
 * fields: a RecordingStateMachine, the active service and store, and the current track, playback
 * thread and generation. Async public methods queue work on a single-thread executor, while
 * playback writes PCM on its own thread and posts its completion back to that executor. Every
 * playback start and stop bumps the generation, so late completions and notifications from an
 * older playback are dropped.
 */
package com.raltanix.service.speechsegment;

import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import audio.AudioInputOwner;
import bridge.CocosMessageBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltanix.sherpaonnx.capi.SherpaKwsEngine;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SegmentRecordingManager {
    /**
     * Tasks queued here run one at a time in submission order, so playback start and stop,
     * suspension changes and snapshots never overlap each other.
     */
    static final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    private static final RecordingStateMachine state =
            new RecordingStateMachine();
    private static SegmentRecordingStore store;
    private static SpeechSherpaRecognitionService recordingService;
    private static AudioTrack audioTrack;
    private static Thread playbackThread;
    /**
     * Volatile because the playback thread reads it in its write loop while other threads change
     * it. A mismatch with the task's own generation ends that loop.
     */
    private static volatile long playbackGeneration;
    /**
     * Set at once by setSuspendedAsync, so isNotSuspended reflects a change before the queued
     * applySuspended reaches the state machine.
     */
    private static volatile boolean suspended;
    /**
     * roundId and segmentIndex record what is playing so stopPlayback can report it; a
     * segmentIndex of -1 means nothing is playing.
     */
    private static long roundId;
    private static int segmentIndex = -1;

    public static boolean configureSegments(
            int count,
            int segmentDurationMs
    ) {
        return SherpaKwsEngine.configureSegmentRecording(
                count,
                segmentDurationMs
        );
    }

    public static void setSuspendedAsync(boolean value) {
        suspended = value;
        executor.execute(() -> applySuspended(value));
    }

    /**
     * Each drained event must be a JSON object with a numeric roundId, or parsing throws. Events
     * are posted with code 0 and a generation of -1, so only a round change can make them stale.
     */
    static void pollRecordingEvents() {
        String[] events = SherpaKwsEngine.drainRecordingEvents();
        if (events.length > 0) {
            // The round id is read here on the caller's thread, so the queued snapshot targets the
            // round that was current when the events were drained, even if another round starts
            // before it runs.
            long sourceRoundId = SherpaKwsEngine.recordingRoundId();
            executor.execute(() -> saveRoundSegments(sourceRoundId));
        }
        for (String event : events) {
            JsonObject json = JsonParser.parseString(event).getAsJsonObject();
            json.addProperty("code", 0);
            json.addProperty("message", "录音状态更新");
            postNotification(
                    "recording",
                    json,
                    json.get("roundId").getAsLong(),
                    -1L
            );
        }
    }

    /**
     * Only allowed while recording is active and neither paused nor playing back; otherwise an
     * error event is posted. The switch goes through the registered service if there is one, and
     * to the engine directly if not; new events are then drained.
     */
    static void nextSegment() {
        if (!state.isRecordingRunning()) {
            reportError(
                    "recording",
                    -1,
                    "请在识别已恢复且未暂停时切换录音片段"
            );
            return;
        }
        SpeechSherpaRecognitionService service = recordingService;
        if (service != null) {
            service.switchSegment();
        } else {
            SherpaKwsEngine.nextRecordSegment();
        }
        pollRecordingEvents();
    }

    public static void playSegment(int index, float volumeFactor) {
        executor.execute(() -> runSegmentPlayback(index, volumeFactor));
    }

    public static void stopPlaybackAsync() {
        executor.execute(SegmentRecordingManager::stopPlaybackAndNotify);
    }

    public static String getRecordedSegments() {
        return SherpaKwsEngine.getRecordedSegments();
    }

    /**
     * Order matters: playback is stopped and the old store snapshotted while recordingRoundId
     * still names the previous round, and only then does startRecordingRound begin the new one.
     * The store is rebuilt for each round, and when create returns null nothing is stored.
     * Afterwards the engine stays suspended unless isRecordingReady, for example when a suspension
     * arrived earlier.
     */
    static void startRecording(
            boolean saveAudio,
            SpeechSherpaRecognitionService service,
            int keywordsId
    ) {
        stopPlayback(false);
        SegmentRecordingStore oldStore = store;
        if (oldStore != null) {
            oldStore.snapshot(SherpaKwsEngine.recordingRoundId());
        }
        recordingService = service;
        state.startRecording();
        long currentRoundId =
                SherpaKwsEngine.startRecordingRound(saveAudio);
        store = SegmentRecordingStore.create(
                (service.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                new File(service.getFilesDir(), "SherpaDebugRecordings"),
                new SegmentRecordingStore.ExportSource() {
                    // These callbacks query the engine when the store calls them, so they reflect
                    // whichever round is current at that moment.
                    @Override
                    public ByteBuffer segmentBytes(int segment) {
                        return SherpaKwsEngine.recordedSegmentPcm(segment);
                    }

                    @Override
                    public long getRoundId() {
                        return SherpaKwsEngine.recordingRoundId();
                    }

                    @Override
                    public String getSnapshotJson() {
                        return SherpaKwsEngine.getRecordedSegments();
                    }
                },
                SegmentRecordingManager::logSegmentEvent
        );
        if (store != null) {
            store.begin(
                    currentRoundId,
                    keywordsId,
                    saveAudio
            );
        }
        SherpaKwsEngine.suspendRecording(!state.isRecordingReady());
        pollRecordingEvents();
    }

    /**
     * Calls from a service other than the one that started the round are ignored. The snapshot is
     * taken after the native round stops, while recordingRoundId is still that round's id.
     */
    static void stopRecording(SpeechSherpaRecognitionService service) {
        if (recordingService != service) {
            return;
        }
        stopPlayback(false);
        state.stopRecording();
        SherpaKwsEngine.stopRecordingRound();
        SegmentRecordingStore oldStore = store;
        if (oldStore != null) {
            oldStore.snapshot(SherpaKwsEngine.recordingRoundId());
        }
        recordingService = null;
        pollRecordingEvents();
    }

    /**
     * Returns the engine's code unchanged. state.resume clears paused and playing before
     * applyRecordingState, so the microphone reopens unless no round is active or recording is
     * suspended.
     */
    static int resumeWithKeywords(String keywords) {
        stopPlayback(false);
        state.resume();
        int code =
                SherpaKwsEngine.resumeRecordingSegmentWithKeywords(
                        keywords
                );
        applyRecordingState();
        pollRecordingEvents();
        return code;
    }

    /**
     * Unlike resume, this does not call applyRecordingState, and isRecordingReady ignores paused
     * anyway; what changes here is that canStartPlayback can now return true.
     */
    static void pauseSegment() {
        state.pause();
        SherpaKwsEngine.pauseRecordingSegment();
        pollRecordingEvents();
    }

    public static boolean isNotSuspended() {
        return !suspended;
    }

    /**
     * True while a round is active, not suspended and not playing back.
     */
    static boolean isRecordingIdle() {
        return state.isRecordingReady();
    }

    /**
     * Reads the store field when the task runs, not when it was queued.
     */
    private static void saveRoundSegments(long sourceRoundId) {
        SegmentRecordingStore currentStore = store;
        if (currentStore != null) {
            currentStore.snapshot(sourceRoundId);
        }
    }

    /**
     * Runs on the executor. Checks in order that recording is paused or stopped and not suspended,
     * that no other service owns microphone input, and that the segment has PCM. The first two
     * failures leave current playback alone; a missing segment is detected only after the old
     * playback has been stopped.
     */
    private static void startSegmentPlayback(int index, float volumeFactor) {
        Log.i(
                "onKeywordDectected",
                "[SpeechSegmentRecording] start play seg: index="
                        + index
                        + ", vol_factor="
                        + volumeFactor
        );
        if (!state.canStartPlayback()) {
            reportError("playback", index, "请先暂停或停止识别后再回放");
            return;
        }
        String owner = AudioInputOwner.currentOwner();
        // A null owner passes just as "sherpa" does.
        if (owner != null && !"sherpa".equals(owner)) {
            reportError(
                    "playback",
                    index,
                    "其他语音服务正在使用麦克风"
            );
            return;
        }
        stopPlayback(false);
        ByteBuffer source = SherpaKwsEngine.recordedSegmentPcm(index);
        if (source == null || !source.hasRemaining()) {
            reportError("playback", index, "录音片段不存在、为空或尚未封存");
            return;
        }
        // The bytes are read as 16-bit little-endian samples on a single-channel track, so
        // remaining() of the short view is the frame count. Example: 32000 bytes give 16000
        // frames.
        ShortBuffer samples =
                source.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // playing is set before applyRecordingState so isRecordingReady turns false and both the
        // native recorder and the service microphone are suspended for the playback.
        state.setPlaying(true);
        applyRecordingState();
        long sourceRoundId = SherpaKwsEngine.recordingRoundId();
        // stopPlayback above already bumped the generation and joined any old thread, so this
        // value belongs only to the new playback.
        long generation = ++playbackGeneration;
        roundId = sourceRoundId;
        segmentIndex = index;
        AudioTrack currentTrack = null;
        try {
            int minimumBuffer = AudioTrack.getMinBufferSize(
                    SherpaKwsEngine.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_FRONT_LEFT,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            if (minimumBuffer <= 0) {
                throw new IllegalStateException("Invalid AudioTrack buffer");
            }
            currentTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SherpaKwsEngine.SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build()
                    )
                    .setBufferSizeInBytes(Math.max(minimumBuffer, 8192))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // A track that fails to initialize is released here because audioTrack is not yet set,
            // so the stopPlayback in the catch would not see it.
            if (currentTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                currentTrack.release();
                throw new IllegalStateException("AudioTrack unavailable");
            }
            audioTrack = currentTrack;
            // The frame count is taken before the thread starts consuming the buffer; writePcm
            // compares the playback head against it to let the tail play out.
            int totalFrames = samples.remaining();
            currentTrack.play();
            postEvent(
                    "playback",
                    sourceRoundId,
                    index,
                    "started",
                    0,
                    "开始回放",
                    generation
            );
            playbackThread = new Thread(
                    new SegmentPlaybackTask(
                            samples,
                            generation,
                            volumeFactor,
                            currentTrack,
                            totalFrames,
                            sourceRoundId,
                            index
                    ),
                    "SherpaSegmentPlayback"
            );
            playbackThread.start();
        } catch (RuntimeException error) {
            // stopPlayback clears the playing flag and releases any track already stored before
            // the error is reported.
            stopPlayback(false);
            reportError(
                    "playback",
                    index,
                    "回放失败: " + error.getMessage()
            );
        }
    }

    /**
     * Stops any playback and waits for its thread to end before releasing the track, so no write
     * continues on a released track. With nothing playing it still bumps the generation and clears
     * playing. A stopped event is posted only when notifyStopped is set and a segment was active,
     * and recording state is reapplied only if a service is registered and a track existed.
     */
    private static void stopPlayback(boolean notifyStopped) {
        long sourceRoundId = roundId;
        int sourceIndex = segmentIndex;
        /*
         * Bump the generation before touching thread/track so a finishing
         * callback of the old playback is ignored.
         */
        playbackGeneration += 1L;
        AudioTrack track = audioTrack;
        Thread thread = playbackThread;
        if (track != null) {
            try {
                // Pausing and flushing first lets a thread blocked in a WRITE_BLOCKING write
                // return, so the join below can finish.
                track.pause();
                track.flush();
            } catch (IllegalStateException ignored) {
            }
        }
        if (thread != null) {
            thread.interrupt();
            boolean interrupted = false;
            // Joins until the thread is dead, retrying if this thread is interrupted meanwhile,
            // then restores the interrupt flag so callers still see it.
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        playbackThread = null;
        audioTrack = null;
        if (track != null) {
            track.release();
        }
        state.setPlaying(false);
        // The event carries the generation just bumped, so it passes isRoundCurrent only while no
        // later playback has started.
        if (notifyStopped && sourceIndex >= 0) {
            postEvent(
                    "playback",
                    sourceRoundId,
                    sourceIndex,
                    "stopped",
                    0,
                    "回放已停止",
                    playbackGeneration
            );
        }
        segmentIndex = -1;
        if (recordingService != null && track != null) {
            applyRecordingState();
        }
    }

    private static void logSegmentEvent(String message) {
        Log.i(
                "onKeywordDectected",
                "[SpeechSegmentAndroid] " + message
        );
    }

    private static void runSegmentPlayback(int index, float volume) {
        startSegmentPlayback(index, volume);
    }

    private static void stopPlaybackAndNotify() {
        stopPlayback(true);
    }

    /**
     * Runs on the playback thread. It reads up to 2048 samples at a time, scales them when
     * volumeFactor is positive, and writes each chunk fully, stopping once the generation moves
     * on. It then polls every 10 ms until totalFrames have played, and in every case, whether
     * normal end, interrupt or error, queues onPlaybackFinished on the executor.
     */
    private static void writePcm(
            ShortBuffer samples,
            long generation,
            float volumeFactor,
            AudioTrack track,
            int totalFrames,
            long sourceRoundId,
            int sourceIndex
    ) {
        String error = null;
        try {
            short[] buffer = new short[2048];
            while (samples.hasRemaining()
                    && generation == playbackGeneration) {
                int count = Math.min(
                        buffer.length,
                        samples.remaining()
                );
                samples.get(buffer, 0, count);
                // A factor of zero or below leaves the samples unscaled rather than muting them.
                if (volumeFactor > 0.0f) {
                    for (int i = 0; i < count; i++) {
                        // Rounds half away from zero, then clamps to the 16-bit range. Example:
                        // 1000 at 1.25 gives 1250; 30000 at 1.5 gives 45000, clamped to 32767; -3
                        // at 0.5 gives -1.5, rounded to -2.
                        float scaled = buffer[i] * volumeFactor;
                        int clipped = scaled >= 0.0f
                                ? (int) (scaled + 0.5f)
                                : (int) (scaled - 0.5f);
                        if (clipped > Short.MAX_VALUE) {
                            clipped = Short.MAX_VALUE;
                        } else if (clipped < Short.MIN_VALUE) {
                            clipped = Short.MIN_VALUE;
                        }
                        buffer[i] = (short) clipped;
                    }
                }
                int offset = 0;
                while (offset < count
                        && generation == playbackGeneration) {
                    // A blocking write may accept fewer samples than offered, so the rest is
                    // retried. Zero or a negative error code ends playback with an error message.
                    int written = track.write(
                            buffer,
                            offset,
                            count - offset,
                            AudioTrack.WRITE_BLOCKING
                    );
                    if (written <= 0) {
                        throw new IllegalStateException("AudioTrack write=" + written);
                    }
                    offset += written;
                }
            }
            // getPlaybackHeadPosition counts frames already played, so this waits for the buffered
            // tail before completion is reported.
            while (generation == playbackGeneration
                    && track.getPlaybackHeadPosition() < totalFrames) {
                Thread.sleep(10);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException exception) {
            error = exception.getMessage();
        }
        String finalError = error;
        executor.execute(
                () -> onPlaybackFinished(
                        generation,
                        sourceRoundId,
                        sourceIndex,
                        finalError
                )
        );
    }

    /**
     * Runs on the executor and ignores results from a playback that was stopped or replaced.
     * Otherwise it tears the playback down and posts finished with code 0, or error with code -1
     * and the message. stopPlayback(false) bumps the generation, and the event carries that new
     * value.
     */
    private static void onPlaybackFinished(
            long generation,
            long sourceRoundId,
            int sourceIndex,
            String error
    ) {
        if (generation != playbackGeneration) {
            return;
        }
        stopPlayback(false);
        postEvent(
                "playback",
                sourceRoundId,
                sourceIndex,
                error == null ? "finished" : "error",
                error == null ? 0 : -1,
                error == null ? "回放完成" : error,
                playbackGeneration
        );
    }

    /**
     * Logs the fields, then hands the message to CocosMessageBridge.postWhen with a predicate that
     * re-checks the round and, for playback events, the generation.
     */
    private static void postNotification(
            String target,
            JsonObject data,
            long sourceRoundId,
            long generation
    ) {
        Log.i(
                "onKeywordDectected",
                "[SpeechSegmentRecording] notification type="
                        + target
                        + ", round="
                        + sourceRoundId
                        + ", segment="
                        + data.get("segmentIndex")
                        + ", event="
                        + data.get("event")
                        + ", state="
                        + data.get("state")
                        + ", code="
                        + data.get("code")
                        + ", message="
                        + data.get("message")
        );
        CocosMessageBridge.postWhen(
                () -> isRoundCurrent(sourceRoundId, generation),
                "cc.CCSDKToJSManager.getInstance().postMessage2Cocos",
                CocosMessageBridge.buildMessage(
                        "sherpa",
                        target,
                        data
                )
        );
    }

    /**
     * A negative generation skips the playback check, which is how recording events are posted.
     * Example: a playback event with generation 5 is dropped once playbackGeneration reaches 6.
     */
    private static boolean isRoundCurrent(
            long sourceRoundId,
            long generation
    ) {
        return sourceRoundId == SherpaKwsEngine.recordingRoundId()
                && (generation < 0L
                || generation == playbackGeneration);
    }

    private static void postEvent(
            String target,
            long sourceRoundId,
            int sourceIndex,
            String eventState,
            int code,
            String message,
            long generation
    ) {
        JsonObject data =
                CocosMessageBridge.createResult(code, message);
        data.addProperty("roundId", sourceRoundId);
        data.addProperty("segmentIndex", sourceIndex);
        data.addProperty("state", eventState);
        postNotification(
                target,
                data,
                sourceRoundId,
                generation
        );
    }

    /**
     * Errors are stamped with the engine's current round; playback errors carry the current
     * generation and all others -1.
     */
    private static void reportError(
            String target,
            int index,
            String message
    ) {
        postEvent(
                target,
                SherpaKwsEngine.recordingRoundId(),
                index,
                "error",
                -1,
                message,
                "playback".equals(target)
                        ? playbackGeneration
                        : -1
        );
    }

    /**
     * Opens or closes both the native recorder and the service microphone according to
     * isRecordingReady.
     */
    private static void applyRecordingState() {
        boolean pause = !state.isRecordingReady();
        // Native recording resumes before the service microphone and is suspended after it.
        if (!pause) {
            SherpaKwsEngine.suspendRecording(false);
        }
        SpeechSherpaRecognitionService service = recordingService;
        // If the service can't switch its microphone, the native recorder is suspended and an
        // error is posted, so native recording does not keep running without the service in step.
        if (service != null
                && !service.setPaused(pause)) {
            SherpaKwsEngine.suspendRecording(true);
            reportError("recording", -1, "麦克风恢复失败，已保留录音");
            return;
        }
        if (pause) {
            SherpaKwsEngine.suspendRecording(true);
        }
    }

    /**
     * Suspending also stops playback. Lifting a suspension reopens the microphone only if a round
     * is active and nothing is playing.
     */
    private static void applySuspended(boolean value) {
        state.setSuspended(value);
        if (value) {
            stopPlayback(false);
        }
        applyRecordingState();
        pollRecordingEvents();
    }

    /**
     * Runnable for the playback thread; it only forwards its captured arguments to playPcm.
     */
    private static final class SegmentPlaybackTask
            implements Runnable {
        private final ShortBuffer samples;
        private final long generation;
        private final float volumeFactor;
        private final AudioTrack track;
        private final int totalFrames;
        private final long sourceRoundId;
        private final int sourceIndex;

        SegmentPlaybackTask(ShortBuffer samples, long generation, float volumeFactor, AudioTrack track, int totalFrames, long sourceRoundId, int sourceIndex) {
            this.samples = samples;
            this.generation = generation;
            this.volumeFactor = volumeFactor;
            this.track = track;
            this.totalFrames = totalFrames;
            this.sourceRoundId = sourceRoundId;
            this.sourceIndex = sourceIndex;
        }

        @Override
        public void run() {
            playPcm(samples, generation, volumeFactor, track, totalFrames, sourceRoundId, sourceIndex);
        }
    }

    /**
     * Runs the write loop on the calling thread and blocks until playback ends or its generation
     * goes stale, then queues onPlaybackFinished.
     */
    public static void playPcm(ShortBuffer samples, long generation, float volumeFactor, AudioTrack track, int totalFrames, long sourceRoundId, int sourceIndex) {
        writePcm(samples, generation, volumeFactor, track, totalFrames, sourceRoundId, sourceIndex);
    }
}
