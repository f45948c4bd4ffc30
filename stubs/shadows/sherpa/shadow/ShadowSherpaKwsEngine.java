// Stand-in for the native speech layer behind SherpaKwsEngine (onnxruntime, sherpa-onnx, sherpa_kws_jni): microphone,
// models, matcher and segment recording. Only the natives the jobs reach are here. The microphone is the 16 kHz mono
// 16-bit WAV named by the system property sherpa.stub.wav (silence if unset), read at wall-clock pace; keyword hits
// come from the transcript beside it (same name, .txt; lines "startMs endMs text"). Segment recording works for real.
package sherpa.shadow;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raltanix.sherpaonnx.capi.SherpaKwsEngine;
import com.raltanix.sherpaonnx.capi.SherpaKwsEngine.MatchResult;
import com.raltanix.sherpaonnx.capi.SherpaKwsEngine.RecorderInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(SherpaKwsEngine.class)
public class ShadowSherpaKwsEngine {
    private static final Object LOCK = new Object();
    private static long nextHandle;
    private static final Map<Long, Object> handles = new HashMap<>();
    // microphone
    private static short[] wav = new short[0];
    private static List<Entry> transcript = new ArrayList<>();
    private static boolean capturing;
    private static boolean micSuspended;
    private static long lastNanos;
    private static long activeNanos;
    private static long captured;
    private static long transcriptMs;
    private static long startWallMs;
    // delivery
    private static boolean delivering;
    private static long deliveryId;
    // segment recording
    private static int segmentCount = 8;
    private static int segmentDurationMs;
    private static long roundId;
    private static boolean roundActive;
    private static boolean saveAudio;
    private static boolean recordingSuspended;
    private static final List<Segment> segments = new ArrayList<>();
    private static final List<String> events = new ArrayList<>();

    private static final class Entry {
        final long startMs;
        final long endMs;
        final String text;

        Entry(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    private static final class Segment {
        final int index;
        String state = "recording";
        long samples;
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        Segment(int index) {
            this.index = index;
        }
    }

    private static final class Group {
        final String[][] sequences;
        final String[] tags;

        Group(String[][] sequences, String[] tags) {
            this.sequences = sequences;
            this.tags = tags;
        }
    }

    /** A sherpa keyword stream of the spotter: its labels and its own sample clock. */
    private static final class SpotterStream {
        final List<String> labels = new ArrayList<>();
        long samples;
    }

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            handles.clear();
            wav = new short[0];
            transcript = new ArrayList<>();
            capturing = micSuspended = delivering = roundActive = recordingSuspended = false;
            segmentCount = 8;
            segmentDurationMs = 0;
            segments.clear();
            events.clear();
        }
    }

    private static long handle(Object value) {
        handles.put(++nextHandle, value);
        return nextHandle;
    }

    private static boolean filesExist(String... paths) {
        for (String path : paths) {
            if (path == null || !new File(path).isFile()) {
                return false;
            }
        }
        return true;
    }

    // ---- recognizer, streams, matcher groups

    @Implementation
    protected static long nativeCreateOnlineRecognizerHot(String encoderPath, String decoderPath, String joinerPath,
            String tokensPath, String hotwordsFile, int sampleRate, int featureDim, int numThreads, float hotwordsScore,
            int maxActivePaths) {
        // Only the four model paths must exist; the hotwords file, sample rate, feature size,
        // thread count, hotword score and path limit are ignored, so no model is loaded and no
        // decoding happens.
        synchronized (LOCK) {
            return filesExist(encoderPath, decoderPath, joinerPath, tokensPath) ? handle("recognizer") : 0L;
        }
    }

    @Implementation
    protected static long nativeCreateOnlineStreamHot(long recognizerPointer, String hotwords) {
        synchronized (LOCK) {
            return handles.containsKey(recognizerPointer) ? handle(hotwords) : 0L;
        }
    }

    @Implementation
    protected static long nativeCreatePhoneticMatcherGroup(String[][] sequences, String[] tags) {
        synchronized (LOCK) {
            return tags.length == 0 ? 0L : handle(new Group(sequences, tags));
        }
    }

    @Implementation
    protected static void nativeReleaseOnlineRecognizer(long pointer) {
        release(pointer);
    }

    @Implementation
    protected static void nativeReleaseStream(long pointer) {
        release(pointer);
    }

    @Implementation
    protected static void nativeReleasePhoneticMatcherGroup(long pointer) {
        release(pointer);
    }

    @Implementation
    protected static void nativeReleaseSpotter(long pointer) {
        release(pointer);
    }

    private static void release(long pointer) {
        synchronized (LOCK) {
            handles.remove(pointer);
        }
    }

    // ---- the recorder: microphone + VAD + denoiser

    @Implementation
    protected static long nativeCreatePhoneticAudioRecorder(String vadModelPath, String denoiserModelPath,
            int sampleRate, float vadThreshold, float vadMinSilenceDuration, float vadMinSpeechDuration,
            float vadMaxSpeechDuration, int vadWindowSize, int numThreads, String provider, boolean lowLatencyMode) {
        // Only the denoiser model must exist here; the VAD model path and every VAD setting are
        // ignored, and the handle keeps just lowLatencyMode for the RecorderInfo.
        synchronized (LOCK) {
            return filesExist(denoiserModelPath) ? handle(lowLatencyMode) : 0L;
        }
    }

    @Implementation
    protected static RecorderInfo nativeStartPhoneticAudioRecorder(long recorderPointer) {
        synchronized (LOCK) {
            Object lowLatency = handles.get(recorderPointer);
            if (lowLatency == null) {
                return null;
            }
            openMicrophone();
            capturing = true;
            micSuspended = false;
            lastNanos = System.nanoTime();
            startWallMs = System.currentTimeMillis();
            activeNanos = captured = transcriptMs = 0;
            // Apart from the low-latency flag, these values are fixed and do not follow the
            // settings the recorder was created with.
            return new RecorderInfo(true, 16000, 256, false, (Boolean) lowLatency, "stub");
        }
    }

    @Implementation
    protected static void nativeStopPhoneticAudioRecorder(long recorderPointer) {
        synchronized (LOCK) {
            advance();
            capturing = false;
        }
    }

    @Implementation
    protected static void nativeReleasePhoneticAudioRecorder(long recorderPointer) {
        synchronized (LOCK) {
            advance();
            capturing = false;
            handles.remove(recorderPointer);
        }
    }

    @Implementation
    public static boolean suspendPhoneticCapture(long recorder, boolean suspended) {
        synchronized (LOCK) {
            advance();
            micSuspended = suspended;
            return true;
        }
    }

    @Implementation
    protected static void nativeSetPhoneticDelivery(long recorderPointer, boolean allowLiveBinding, long callbackId) {
        synchronized (LOCK) {
            delivering = true;
            deliveryId = callbackId;
        }
    }

    @Implementation
    protected static void nativeReplacePhoneticBindingAndDelivery(long recognizerPointer, long stream, float threshold,
            long matcherGroup, long recorderPointer, boolean allowLiveBinding, long callbackId) {
        synchronized (LOCK) {
            // Only the callback id is taken; the stream, threshold and matcher group passed here
            // are not bound, and matching uses whatever group the sync call is given.
            deliveryId = callbackId;
        }
    }

    /** Moving on to the next keyword (resetCandidate) also moves the recording to its next segment. */
    @Implementation
    public static boolean advancePhoneticKeywordBinding(long recognizer, long stream, float threshold,
            long matcherGroup, long recorder, boolean resetCandidate, String keywords) {
        synchronized (LOCK) {
            if (resetCandidate) {
                nextSegment(false);
            }
            return true;
        }
    }

    @Implementation
    public static void beginPhoneticInterval(long recorder, long session, int retainedPreRollFrames, long matcherGroup) {
        synchronized (LOCK) {
            advance();
            delivering = true;
            deliveryId = session;
        }
    }

    @Implementation
    public static void finishPhoneticInterval(long recorder) {
        synchronized (LOCK) {
            advance();
            delivering = false;
        }
    }

    /**
     * At a transcript entry's start a VAD result; at its end one matched result per group tag the text holds, then the
     * recognized text.
     */
    @Implementation
    protected static MatchResult[] nativeSyncPhoneticMatcherGroupWithRecorder(long recognizerPointer, long streamPointer,
            float threshold, long matcherGroupPointer, long recorderPointer, int sampleRate) {
        synchronized (LOCK) {
            advance();
            long nowMs = captured / 16;
            List<MatchResult> results = new ArrayList<>();
            Object group = handles.get(matcherGroupPointer);
            for (Entry entry : transcript) {
                boolean started = entry.startMs >= transcriptMs && entry.startMs < nowMs;
                boolean ended = entry.endMs >= transcriptMs && entry.endMs < nowMs;
                if (!delivering || !(group instanceof Group) || !(started || ended)) {
                    continue;
                }
                long wallMs = startWallMs + entry.startMs;
                if (started) {
                    results.add(new MatchResult("", null, null, false, 0, 0, 0f, entry.startMs / 1000f, false, "",
                            true, wallMs, deliveryId, System.nanoTime(), ""));
                }
                if (ended) {
                    Group tags = (Group) group;
                    for (int i = 0; i < tags.tags.length; i++) {
                        if (entry.text.contains(tags.tags[i])) {
                            results.add(new MatchResult(entry.text, tags.sequences[i], null, true, 0,
                                    tags.sequences[i].length, 1f, entry.startMs / 1000f, true, tags.tags[i], false,
                                    wallMs, deliveryId, System.nanoTime(), ""));
                        }
                    }
                    JsonObject text = new JsonObject();
                    text.addProperty("text", entry.text);
                    results.add(new MatchResult(entry.text, null, null, true, 0, 0, 0f, entry.startMs / 1000f, false,
                            "", false, wallMs, deliveryId, System.nanoTime(), text.toString()));
                }
            }
            transcriptMs = nowMs;
            return results.toArray(new MatchResult[0]);
        }
    }

    // ---- segment recording

    @Implementation
    public static boolean configureSegmentRecording(int count, int durationMs) {
        synchronized (LOCK) {
            if (count <= 0) {
                return false;
            }
            segmentCount = count;
            segmentDurationMs = Math.max(0, durationMs);
            return true;
        }
    }

    @Implementation
    public static long startRecordingRound(boolean save) {
        synchronized (LOCK) {
            advance();
            roundId++;
            roundActive = true;
            recordingSuspended = false;
            saveAudio = save;
            segments.clear();
            segments.add(new Segment(0));
            event(0, "round_started", "recording");
            return roundId;
        }
    }

    @Implementation
    public static void stopRecordingRound() {
        synchronized (LOCK) {
            advance();
            if (!roundActive) {
                return;
            }
            Segment current = current();
            if (!"sealed".equals(current.state)) {
                current.state = "sealed";
                event(current.index, "segment_sealed", "sealed");
            }
            roundActive = false;
            event(current.index, "round_stopped", "stopped");
        }
    }

    @Implementation
    public static void pauseRecordingSegment() {
        synchronized (LOCK) {
            advance();
            if (roundActive && "recording".equals(current().state)) {
                current().state = "paused";
                event(current().index, "segment_paused", "paused");
            }
        }
    }

    @Implementation
    public static int resumeRecordingSegmentWithKeywords(String keywords) {
        synchronized (LOCK) {
            advance();
            if (!roundActive) {
                return -1;
            }
            if ("paused".equals(current().state)) {
                current().state = "recording";
                event(current().index, "segment_resumed", "recording");
            }
            return 0;
        }
    }

    @Implementation
    public static int nextPhoneticRecordSegment(long recorder) {
        synchronized (LOCK) {
            return nextSegment(false);
        }
    }

    @Implementation
    public static int nextPhoneticRecordingOnlySegment(long recorder) {
        synchronized (LOCK) {
            return nextSegment(true);
        }
    }

    @Implementation
    public static void suspendRecording(boolean suspended) {
        synchronized (LOCK) {
            advance();
            if (roundActive && recordingSuspended != suspended) {
                event(current().index, suspended ? "recording_suspended" : "recording_resumed", current().state);
            }
            recordingSuspended = suspended;
        }
    }

    @Implementation
    public static long recordingRoundId() {
        synchronized (LOCK) {
            return roundId;
        }
    }

    @Implementation
    public static String[] drainRecordingEvents() {
        synchronized (LOCK) {
            advance();
            String[] drained = events.toArray(new String[0]);
            events.clear();
            return drained;
        }
    }

    @Implementation
    public static String getRecordedSegments() {
        synchronized (LOCK) {
            advance();
            JsonObject root = new JsonObject();
            root.addProperty("roundId", roundId);
            JsonArray list = new JsonArray();
            for (Segment segment : segments) {
                JsonObject item = new JsonObject();
                item.addProperty("segmentIndex", segment.index);
                item.addProperty("state", segment.state);
                item.addProperty("durationMs", segment.samples / 16);
                list.add(item);
            }
            root.add("segments", list);
            return root.toString();
        }
    }

    @Implementation
    public static ByteBuffer recordedSegmentPcm(int index) {
        synchronized (LOCK) {
            if (index < 0 || index >= segments.size() || !"sealed".equals(segments.get(index).state) || !saveAudio) {
                return null;
            }
            byte[] bytes = segments.get(index).pcm.toByteArray();
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
            buffer.put(bytes).flip();
            return buffer;
        }
    }

    private static Segment current() {
        return segments.get(segments.size() - 1);
    }

    /** Seals the current segment and opens the next; its index, or -1 with no round or no segment left. */
    private static int nextSegment(boolean recordingOnly) {
        advance();
        if (!roundActive) {
            return -1;
        }
        Segment current = current();
        if (!"sealed".equals(current.state)) {
            current.state = "sealed";
            event(current.index, "segment_sealed", "sealed");
        }
        if (segments.size() >= segmentCount) {
            return -1;
        }
        Segment next = new Segment(segments.size());
        segments.add(next);
        event(next.index, recordingOnly ? "recording_only_segment_started" : "segment_started", "recording");
        return next.index;
    }

    private static void event(int index, String name, String state) {
        JsonObject event = new JsonObject();
        event.addProperty("roundId", roundId);
        event.addProperty("segmentIndex", index);
        event.addProperty("event", name);
        event.addProperty("state", state);
        events.add(event.toString());
    }

    /** Takes in the samples the microphone produced since the last call and records them. */
    private static void advance() {
        long now = System.nanoTime();
        if (capturing && !micSuspended) {
            activeNanos += now - lastNanos;
        }
        lastNanos = now;
        long target = activeNanos * 16 / 1_000_000L;
        for (; captured < target; captured++) {
            short sample = captured < wav.length ? wav[(int) captured] : 0;
            if (!roundActive || recordingSuspended || !"recording".equals(current().state)) {
                continue;
            }
            Segment segment = current();
            segment.samples++;
            if (saveAudio) {
                segment.pcm.write(sample & 0xff);
                segment.pcm.write((sample >> 8) & 0xff);
            }
            if (segmentDurationMs > 0 && segment.samples >= segmentDurationMs * 16L) {
                nextSegment(false);
            }
        }
    }

    /** Reads the WAV's data chunk (16 kHz mono s16 LE) and the transcript beside it. */
    private static void openMicrophone() {
        wav = new short[0];
        transcript = new ArrayList<>();
        String path = System.getProperty("sherpa.stub.wav");
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
            bytes.position(Math.min(12, bytes.limit()));
            while (bytes.remaining() >= 8) {
                String id = new String(new byte[] {bytes.get(), bytes.get(), bytes.get(), bytes.get()},
                        StandardCharsets.US_ASCII);
                int size = bytes.getInt();
                if (id.equals("data")) {
                    wav = new short[Math.min(size, bytes.remaining()) / 2];
                    bytes.asShortBuffer().get(wav);
                    break;
                }
                bytes.position(bytes.position() + size);
            }
            File text = new File(path.replaceAll("\\.wav$", "") + ".txt");
            if (text.isFile()) {
                for (String line : Files.readAllLines(text.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.trim().split("\\s+", 3);
                    if (parts.length == 3) {
                        transcript.add(new Entry(Long.parseLong(parts[0]), Long.parseLong(parts[1]), parts[2]));
                    }
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read stub microphone " + path, error);
        }
    }

    // ---- the sherpa keyword spotter (KeywordSpotter's public calls)

    @Implementation
    protected static long nativeCreateSpotter(String encoderPath, String decoderPath, String joinerPath,
            String tokensPath, String keywordsFile, int sampleRate, int featureDim, int numThreads, float keywordsScore,
            float keywordsThreshold, int maxActivePaths) {
        synchronized (LOCK) {
            if (!filesExist(encoderPath, decoderPath, joinerPath, tokensPath, keywordsFile)) {
                return 0L;
            }
            openMicrophone();
            return handle("spotter");
        }
    }

    /** hotwords: "tokens @label" lines joined by '/'. */
    @Implementation
    protected static long nativeCreateStream(long spotterPointer, String hotwords) {
        synchronized (LOCK) {
            if (!handles.containsKey(spotterPointer)) {
                return 0L;
            }
            SpotterStream stream = new SpotterStream();
            for (String keyword : hotwords.split("/")) {
                int at = keyword.indexOf('@');
                if (at >= 0) {
                    stream.labels.add(keyword.substring(at + 1).trim());
                }
            }
            return handle(stream);
        }
    }

    /** The stream's clock runs on the samples fed; a transcript entry ending in this chunk gives its label, else "". */
    @Implementation
    protected static String nativeProcessSamples(long spotterPointer, long streamPointer, float[] pcm, int sampleCount,
            int sampleRate) {
        // The pcm values are never read: only sampleCount moves the stream's clock, and at most
        // one label comes back per call, the first one found in the transcript.
        synchronized (LOCK) {
            SpotterStream stream = (SpotterStream) handles.get(streamPointer);
            long fromMs = stream.samples * 1000 / sampleRate;
            stream.samples += sampleCount;
            long toMs = stream.samples * 1000 / sampleRate;
            for (Entry entry : transcript) {
                if (entry.endMs >= fromMs && entry.endMs < toMs) {
                    for (String label : stream.labels) {
                        if (entry.text.contains(label)) {
                            return label;
                        }
                    }
                }
            }
            return "";
        }
    }
}
