/*
 * Runs a native keyword-spotting pipeline through SherpaKwsEngine. It copies model files and a
 * keywords archive from the app assets into internal storage, parses the keyword list, and creates
 * native recognizer, recorder and matcher-group handles. After initialize, callers create a stream
 * and then feed audio or drain results, and native match results come back as RecognitionEvent
 * objects. The binding methods swap the active keywords, matcher group, hotwords and stream
 * together under `lock`, which also guards every native call that uses the matcher group.
 * finishAndDrain resets the per-segment state, and release tears everything down; initialize also
 * calls release to roll back when it fails.
 */
package com.raltanix.service.speechsegment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.raltanix.sherpaonnx.capi.SherpaKwsEngine;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every native resource is held as a long handle, and zero means "not created". Each release path
 * checks for zero before freeing a handle and sets it back to zero afterwards, so calling release
 * more than once does nothing extra.
 */
final class PhoneticVoiceManager {
    private static final String TAG = "onKeywordDectected";

    private final Context appContext;
    private final AssetManager assets;
    /**
     * Holds the parsed keyword entries, the current mode and, in single-keyword mode, which entry
     * is active.
     */
    private final KeywordSequence keywordSequence = new KeywordSequence();
    /**
     * Guards matcherGroup, appliedKeywords and hotwords. Native calls that read or replace the
     * matcher group run while holding it, so a rebind cannot free a group that a match call is
     * still using.
     */
    private final Object lock = new Object();
    private final SpeechGate voiceGate = new SpeechGate();
    /**
     * The denoiser can return a different number of samples than it was given. push records the
     * count and timestamp of each input, and consume maps an output count back to a capture
     * timestamp.
     */
    private final SegmentTracker timestampTracker = new SegmentTracker(SherpaKwsEngine.SAMPLE_RATE);
    /**
     * Splits input of any length into fixed VAD windows. Samples that do not fill a window stay
     * here until a later call or until feedVadRemainder drains them.
     */
    private final FrameBuffer frameChunker = new FrameBuffer(SherpaKwsEngine.VAD_WINDOW_SIZE);
    private final float[] vadFrame = new float[SherpaKwsEngine.VAD_WINDOW_SIZE];
    /**
     * Has the same 9600-sample size as recordBuffer, so readBufferedSamples can fill the whole
     * record buffer in one read.
     */
    private final AudioRingBuffer audioBuffer = new AudioRingBuffer(9600, SherpaKwsEngine.SAMPLE_RATE);
    private final float[] recordBuffer = new float[9600];
    /**
     * Java zero-initializes this array, so it holds 1024 samples of silence. flushTailPadding
     * feeds it with the energy check bypassed, because all-zero input would always fail
     * hasVoiceEnergy.
     */
    private final float[] tailPaddingSamples = new float[1024];
    private long recognizerHandle;
    private long vadHandle;
    private long denoiserHandle;
    private long recorderHandle;
    private long matcherGroup;
    /**
     * -1 means unset. It is the origin for addSecondsToMillis, so timestamps for matches come out
     * as -1 until startRecorder or markSegmentStart sets it.
     */
    private long segmentStartMillis = -1L;
    private List<KeywordMatcher.KeywordEntry> appliedKeywords = Collections.emptyList();
    /**
     * Tokens and their timestamps from the last match result flagged as an endpoint. A match with
     * includePending true passes them to the native matcher. Only a later endpoint replaces them,
     * and only release clears them.
     */
    private List<String> pendingTokens = new ArrayList<>();
    private List<Float> pendingTimestamps = new ArrayList<>();
    /**
     * Set by matchSamples when the last result is an endpoint. Every matchSamples call clears it
     * first, so it reflects only the most recent match.
     */
    private boolean endpointPending;
    private KeywordMatcher.ParsedKeywords keywordFile;
    /**
     * The formatted active keyword list. createStream refuses to run while this is empty, so it
     * must be filled by initialize or by a successful binding.
     */
    private String hotwords = "";
    private long recorderStartMillis = -1L;

    /**
     * The denoiser's output buffer. ensureCapacity grows it and never shrinks it, and
     * getDenoisedSamples returns this same array, so the next enhance or flush call overwrites
     * what callers hold.
     */
    private float[] denoisedSamples = new float[0];
    /**
     * Capture time of the most recent denoised output, or -1 when the last call produced no
     * samples.
     */
    private long denoisedTimestamp = -1L;

    PhoneticVoiceManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.assets = appContext.getAssets();
    }

    /**
     * Converts a result's offset in seconds into wall-clock millis. For example, origin 1000 and
     * 0.25 s give 1000 + round(250.0) = 1250. It returns -1 when the origin is unset (negative) or
     * when the offset is NaN, infinite or negative.
     */
    static long addSecondsToMillis(long origin, float seconds) {
        if (origin < 0 || Float.isNaN(seconds) || Float.isInfinite(seconds) || seconds < 0) {
            return -1;
        }
        return origin + Math.round(seconds * 1000.0);
    }

    /**
     * Null elements become -1f, the same placeholder toFloatList uses for missing timestamps.
     */
    private static float[] toFloatArray(List<Float> values) {
        if (values == null || values.isEmpty()) {
            return new float[0];
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i) == null ? -1f : values.get(i);
        }
        return result;
    }

    /**
     * The result length follows the token count, not the timestamp count. For example, 3 tokens
     * with timestamps [0.1, 0.4] give [0.1, 0.4, -1]. A null token array gives an empty list.
     */
    private static List<Float> toFloatList(String[] tokens, float[] timestamps) {
        int count = tokens == null ? 0 : tokens.length;
        List<Float> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(timestamps != null && i < timestamps.length ? timestamps[i] : -1f);
        }
        return result;
    }

    /**
     * Empties targetDir first, then writes only non-directory entries accepted by
     * isKeywordFileName; all other entries are skipped. Closing the zip stream in the finally
     * block also closes the caller's stream. The extracted set must pass hasValidKeywordFiles,
     * otherwise this throws and prepareKeywords removes the directory.
     */
    private void extractKeywordsZip(InputStream inputStream, File targetDir) throws IOException {
        if (targetDir.exists()) {
            deleteRecursively(targetDir);
        }
        if (!targetDir.mkdirs()) {
            throw new IOException("Failed to create keywords temp directory: " + targetDir);
        }
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (!entry.isDirectory() && KeywordSpotter.isKeywordFileName(entryName)) {
                    File outputFile = new File(targetDir, entryName);
                    // Reject entries that would land outside the target directory.
                    String targetCanonical = targetDir.getCanonicalPath() + File.separator;
                    if (!outputFile.getCanonicalPath().startsWith(targetCanonical)) {
                        throw new IOException("Unsafe keywords zip entry: " + entryName);
                    }
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(outputFile);
                        copyStream(zipInputStream, outputStream);
                    } finally {
                        closeQuietly(outputStream);
                        // closeEntry is called even if the copy fails, which moves the zip stream
                        // to the next entry boundary.
                        zipInputStream.closeEntry();
                    }
                } else {
                    zipInputStream.closeEntry();
                }
            }
        } finally {
            closeQuietly(zipInputStream);
        }
        // Validation runs only after the zip stream is closed, so every output file has been fully
        // written and closed.
        if (!hasValidKeywordFiles(targetDir)) {
            throw new IOException("Keywords zip does not contain valid phonetic keyword files");
        }
    }

    /**
     * Returns true only if at least one keyword file exists and every keyword file parses to at
     * least one entry. A single empty keyword file rejects the whole directory, and other files
     * are ignored. A read failure inside loadKeywordFile throws IllegalStateException instead of
     * returning false.
     */
    private boolean hasValidKeywordFiles(File targetDir) {
        if (targetDir == null || !targetDir.isDirectory()) {
            return false;
        }
        File[] files = targetDir.listFiles();
        if (files == null) {
            return false;
        }
        boolean hasUsableFile = false;
        for (File file : files) {
            if (file != null && file.isFile() && KeywordSpotter.isKeywordFileName(file.getName())) {
                KeywordMatcher.ParsedKeywords parsed = loadKeywordFile(file.getAbsolutePath());
                if (parsed.getEntries().isEmpty()) {
                    return false;
                }
                hasUsableFile = true;
            }
        }
        return hasUsableFile;
    }

    /**
     * Both the RMS and the peak must reach their thresholds. A constant 0.05 signal has RMS 0.05
     * but peak 0.05 < 0.12, so it fails. Samples alternating 0.2 and 0 give RMS about 0.141 and
     * peak 0.2, so they pass. A length past the array end is clamped, and zero or a negative
     * length returns false.
     */
    static boolean hasVoiceEnergy(float[] samples, int length) {
        if (samples == null || samples.length == 0) {
            return false;
        }
        int count = Math.min(length, samples.length);
        if (count <= 0) return false;
        double power = 0.0;
        float peak = 0f;
        for (int index = 0; index < count; index++) {
            float value = samples[index];
            peak = Math.max(peak, Math.abs(value));
            power += value * value;
        }
        float rms = (float) Math.sqrt(power / count);
        return rms >= 0.025F
                && peak >= 0.12F;
    }

    /**
     * The recognizer is created with this empty string. The real hotwords are supplied per stream,
     * in createStream and bindKeywordStream.
     */
    static String defaultHotwordsConfig() {
        return "";
    }

    /**
     * Null is ignored and a close failure is swallowed, so this can run in finally blocks without
     * hiding the original exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (IOException ignored) { }
    }

    /**
     * Copies until end of stream in 8 KiB chunks. Neither stream is closed here; the callers close
     * both.
     */
    private static void copyStream(InputStream inputStream, FileOutputStream outputStream)
            throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * In single-keyword mode the name goes through resolveNames; in multi-keyword mode it goes
     * through filterByNames. Both read keywordFile, which release sets to null.
     */
    private List<KeywordMatcher.KeywordEntry> lookupKeywords(String word) {
        return keywordSequence.mode == KeywordMode.SingleKeyword
                ? KeywordMatcher.resolveNames(keywordFile, word)
                : KeywordMatcher.filterByNames(keywordFile, word);
    }

    boolean hasKeyword(String word) {
        return !lookupKeywords(word).isEmpty();
    }

    /**
     * release runs first, so calling initialize again discards every handle from an earlier run.
     * The order matters: keywords are prepared and parsed before the recognizer exists, and the
     * matcher group is built last from the active keywords. Any Throwable releases whatever was
     * created so far and is rethrown.
     */
    void initialize(int keywordsId) {
        release();
        try {
        KeywordSpotter.KeywordsFile selected = KeywordSpotter.keywordsFor(keywordsId);
        ModelPaths modelPaths = resolveModelPaths();
        prepareKeywords();
        String keywordsFile = resolveKeywordsPath(selected);
        keywordFile = loadKeywordFile(keywordsFile);
        // A file with no text or no parsed entries is rejected before any native handle is
        // created.
        if (TextUtils.isEmpty(keywordFile.getText()) || keywordFile.getEntries().isEmpty()) {
            throw new IllegalStateException("No phonetic keywords found in " + keywordsFile);
        }
        // setKeywords resets the index to 0 and clears the label override. In single-keyword mode
        // the hotwords are therefore formatted from the first entry only.
        keywordSequence.setKeywords(keywordFile.getEntries());
        hotwords = KeywordMatcher.formatMatches(keywordSequence.activeKeywords());

        recognizerHandle = SherpaKwsEngine.createOnlineRecognizerHot(
                modelPaths.modelEncoder,
                modelPaths.modelDecoder,
                modelPaths.modelJoiner,
                modelPaths.tokensFile,
                defaultHotwordsConfig()
        );
        File vadModelFile = ensureVadModel();
        // Two debug flags come from private shared preferences. Together with the debuggable flag,
        // VadConfig.create uses them to choose the VAD threshold, the minimum speech duration and
        // the energy fallback.
        SharedPreferences debugPrefs = appContext.getSharedPreferences("sherpa_debug", Context.MODE_PRIVATE);
        boolean debugBuild = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        VadConfig vadConfig = VadConfig.create(debugBuild,
                debugPrefs.getBoolean("gtcrn", false),
                debugPrefs.getBoolean("legacy_vad", false));
        // Unlike the VAD model, the denoiser model is mandatory. requireDenoiserModel throws if it
        // cannot be copied.
        File denoiserModelFile = requireDenoiserModel();
        Log.i(TAG, "[PhoneticVoiceManager] processing policy: debug=" + debugBuild
                + ", gtcrn=" + vadConfig.enabled
                + ", vadThreshold=" + vadConfig.vadThreshold
                + ", minSpeech=" + vadConfig.minSpeechDuration
                + ", energyFallback=" + vadConfig.relaxed);
        // An empty VAD path is passed when ensureVadModel returned null.
        recorderHandle = SherpaKwsEngine.createPhoneticAudioRecorder(
                vadModelFile == null ? "" : vadModelFile.getAbsolutePath(),
            denoiserModelFile.getAbsolutePath(),
                vadConfig.vadThreshold,
                vadConfig.minSpeechDuration,
                vadConfig.relaxed
        );
        if (recognizerHandle == 0 || recorderHandle == 0) {
            throw new IllegalStateException("Failed to initialize required GTCRN speech pipeline");
        }
        // Creates matcherGroup. drainResults and matchSamples return nothing while it is zero.
        applyKeywordList();
        } catch (Throwable throwable) {
            release();
            throw throwable;
        }
    }

    /**
     * Also resets recorderStartMillis. stopRecorder is separate and does not zero the handle.
     */
    void releaseRecorder() {
        if (recorderHandle != 0) {
            SherpaKwsEngine.releasePhoneticAudioRecorder(recorderHandle);
            recorderHandle = 0;
        }
        recorderStartMillis = -1L;
    }

    /**
     * The caller owns stream handles. A zero handle is ignored.
     */
    void releaseStream(long stream) {
        if (stream != 0) {
            SherpaKwsEngine.releaseStream(stream);
        }
    }

    /**
     * Like setDelivery below, this passes recorderHandle straight to the native call without
     * checking it.
     */
    void refreshDelivery(boolean singleKeywordMode, long generation) {
        SherpaKwsEngine.refreshPhoneticDelivery(recorderHandle, singleKeywordMode, generation);
    }

    void setDelivery(boolean singleKeywordMode, long generation) {
        SherpaKwsEngine.setPhoneticDelivery(recorderHandle, singleKeywordMode, generation);
    }

    /**
     * Reads the flag and clears it, so each endpoint is reported only once.
     */
    boolean consumeEndpoint() {
        boolean endpoint = endpointPending;
        endpointPending = false;
        return endpoint;
    }

    /**
     * Teardown order matters: the recorder is stopped before it is released, and the denoiser and
     * VAD are flushed before their handles are freed. The matcher group goes next, under the lock,
     * and the recognizer last. keywordSequence.mode is not reset here; everything else in the
     * keyword state is.
     */
    void release() {
        stopRecorder();
        releaseRecorder();
        flushDenoiser();
        feedVadRemainder();
        clearMatchers();
        releaseDenoiser();
        releaseVad();
        if (recognizerHandle != 0) {
            SherpaKwsEngine.releaseOnlineRecognizer(recognizerHandle);
            recognizerHandle = 0;
        }
        keywordFile = null;
        keywordSequence.setKeywords(Collections.<KeywordMatcher.KeywordEntry>emptyList());
        hotwords = "";
        pendingTokens = new ArrayList<>();
        pendingTimestamps = new ArrayList<>();
        segmentStartMillis = -1L;
        endpointPending = false;
        voiceGate.clearState();
        audioBuffer.reset();
    }

    /**
     * Releases the caller's stream and the matcher group. After this, drainResults and
     * matchSamples return nothing until a group is applied or bound again.
     */
    void releaseStreamAndClear(long stream) {
        if (stream != 0) {
            SherpaKwsEngine.releaseStream(stream);
        }
        clearMatchers();
    }

    /**
     * Runs under the lock so the interval start cannot interleave with a matcher sync or a rebind.
     */
    void beginInterval(long keywordGeneration, int keywordsId, long count) {
        synchronized (lock) {
            SherpaKwsEngine.beginPhoneticInterval(recorderHandle, keywordGeneration, keywordsId, count);
        }
    }

    /**
     * Pulls results that the native recorder has already produced. A result with an empty keyword
     * and non-empty metadata becomes a recognition event and nothing else. Otherwise, one result
     * can add both a VAD-start event and a progress event. Timestamps are already in millis,
     * unlike matchSamples, which converts seconds from segmentStartMillis. The native sync runs
     * under the lock; the events are built outside it.
     */
    List<RecognitionEvent> drainResults(int keywordsId, long stream) {
        if (recognizerHandle == 0 || stream == 0 || recorderHandle == 0) return Collections.emptyList();
        SherpaKwsEngine.MatchResult[] results;
        synchronized (lock) {
            // Checked inside the lock because a concurrent clear or rebind may have just released
            // the group.
            if (matcherGroup == 0) return Collections.emptyList();
            results = SherpaKwsEngine.syncPhoneticMatcherGroupWithRecorder(
                    recognizerHandle, stream, 0.24F, matcherGroup, recorderHandle);
        }
        if (results.length == 0) return Collections.emptyList();
        List<RecognitionEvent> events = new ArrayList<>();
        for (SherpaKwsEngine.MatchResult result : results) {
            if (result != null && TextUtils.isEmpty(result.getKeyword())
                    && !TextUtils.isEmpty(result.getMetadataJson())) {
                events.add(RecognitionEvent.ofRecognition(keywordsId, result.getTimestampMillis(), result.getMetadataJson())
                        .setRange(result.getGeneration(), result.getProducedNanos()));
                continue;
            }
            if (result != null && result.isVadStarted()) {
                events.add(RecognitionEvent.ofVadStart(keywordsId, result.getTimestampMillis())
                        .setRange(result.getGeneration(), result.getProducedNanos()));
            }
            if (result != null && !TextUtils.isEmpty(result.getKeyword())) {
                events.add(RecognitionEvent.ofPhoneticProgress(keywordsId, result.getKeyword(),
                        result.getTimestampMillis(), result.getScore(), joinTokens(Arrays.asList(result.getTokens())),
                        result.isMatched()).setText(result.getMetadataJson())
                        .setRange(result.getGeneration(), result.getProducedNanos()));
            }
        }
        return events;
    }

    void finishInterval() {
        synchronized (lock) {
            SherpaKwsEngine.finishPhoneticInterval(recorderHandle);
        }
    }

    /**
     * Fails fast if initialize has not succeeded. Both the recorder start time and the segment
     * start are set to wall-clock time, so match timestamps are measured from this moment.
     */
    void startRecorder() {
        if (recorderHandle == 0) {
            throw new IllegalStateException("Native phonetic recorder is not initialized");
        }
        SherpaKwsEngine.RecorderInfo info = SherpaKwsEngine.startPhoneticAudioRecorder(recorderHandle);
        if (info == null) {
            // A failed start releases the whole pipeline, not just the recorder, so initialize
            // must run again before the next start.
            release();
            throw new IllegalStateException("Failed to start required GTCRN speech pipeline");
        }
        recorderStartMillis = System.currentTimeMillis();
        segmentStartMillis = recorderStartMillis;
        Log.i(TAG, "[PhoneticVoiceManager] recorder started: rate=" + info.getSampleRate()
                + ", burst=" + info.getFramesPerBurst() + ", exclusive=" + info.isExclusive()
                + ", fallback=" + info.getFallbackReason());
    }

    /**
     * Only stops capture. The handle stays valid until releaseRecorder, and the caller's location
     * is logged with each request.
     */
    void stopRecorder() {
        if (recorderHandle != 0) {
            Log.i(TAG, "[PhoneticVoiceManager] recorder stop requested: handle=" + recorderHandle
                    + ", caller=" + callerLocation());
            SherpaKwsEngine.stopPhoneticAudioRecorder(recorderHandle);
        }
    }

    boolean isDenoiserActive() {
        return denoiserHandle != 0;
    }

    /**
     * Walks the current stack and skips frames from Thread, from VMStack and from this class's
     * exact name. The first remaining frame is reported as the caller. It returns "unknown" if
     * every frame is skipped.
     */
    private static String callerLocation() {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        String manager = PhoneticVoiceManager.class.getName();
        for (StackTraceElement frame : frames) {
            if (Thread.class.getName().equals(frame.getClassName())
                    || manager.equals(frame.getClassName())
                    || "dalvik.system.VMStack".equals(frame.getClassName())) {
                continue;
            }
            return frame.toString();
        }
        return "unknown";
    }

    /**
     * Feeds the silence buffer without pending tokens and with the energy gate off, so it runs
     * even when no VAD is present.
     */
    private List<RecognitionEvent> flushTailPadding(int keywordsId, long stream) {
        if (!bothNonZero(recognizerHandle, stream)) return Collections.emptyList();
        Log.d(TAG,"[PhoneticVoiceManager] Process ASR tail padding samples=" + tailPaddingSamples.length);
        return matchSamples(keywordsId, stream, tailPaddingSamples, tailPaddingSamples.length, false, true);
    }

    /**
     * Clears the endpoint flag first. Without a VAD, quiet input is dropped unless ignoreEnergy is
     * set. Every result with a keyword becomes a progress event, but only the last result decides
     * whether an endpoint is pending.
     */
    private List<RecognitionEvent> matchSamples(int keywordsId, long stream, float[] samples, int length,
                                                boolean includePending, boolean ignoreEnergy) {
        endpointPending = false;
        if (recognizerHandle == 0 || stream == 0 || samples == null || samples.length == 0 || length <= 0) {
            return Collections.emptyList();
        }
        if (!ignoreEnergy && vadHandle == 0 && !hasVoiceEnergy(samples, length)) {
            Log.d(TAG, "[PhoneticVoiceManager] onKeywordDectected  !hasVoiceEnergy");
            return Collections.emptyList();
        }
        SherpaKwsEngine.MatchResult[] results;
        synchronized (lock) {
            if (matcherGroup == 0) return Collections.emptyList();
            // Tokens left over from the previous endpoint are carried into the next match.
            String[] carryTokens = includePending ? pendingTokens.toArray(new String[0]) : new String[0];
            float[] carryTimestamps = includePending ? toFloatArray(pendingTimestamps) : new float[0];
            results = SherpaKwsEngine.syncPhoneticMatcherGroup(
                    recognizerHandle,
                    stream,
                    0.24F,
                    matcherGroup,
                    samples,
                    length,
                    carryTokens,
                    carryTimestamps
            );
        }
        if (results == null || results.length == 0) {
            return Collections.emptyList();
        }
        List<RecognitionEvent> events = new ArrayList<>();
        SherpaKwsEngine.MatchResult endpointResult = results[results.length - 1];
        for (SherpaKwsEngine.MatchResult result : results) {
            if (result == null || TextUtils.isEmpty(result.getKeyword())) continue;
            float confidence = result.getScore();
            String tokens = joinTokens(Arrays.asList(result.getTokens()));
            String word = result.getKeyword();
            Log.d(TAG,"[PhoneticVoiceManager] onKeywordDectected stream buffer:"+result.getText() + "==>>" + tokens);
            // With segmentStartMillis 5000 and a result at 1.5 s, the timestamp is 6500. It is -1
            // while the segment start is unset.
            long timestamp = addSecondsToMillis(segmentStartMillis, result.getTimestampSeconds());
            events.add(RecognitionEvent.ofPhoneticProgress(
                    keywordsId, word, timestamp, confidence, tokens, result.isMatched()));
        }
        if (endpointResult != null && endpointResult.isEndpoint()) {
            endpointPending = true;
            // Replaces the pending tokens from any earlier endpoint rather than appending to them.
            pendingTokens = new ArrayList<>(Arrays.asList(endpointResult.getTokens()));
            pendingTimestamps = toFloatList(endpointResult.getTokens(), endpointResult.getTokenTimestamps());
            Log.d(TAG,"[PhoneticVoiceManager] onKeywordDectected pending endpoint prefix:"+joinTokens(pendingTokens));
        }
        return events;
    }

    /**
     * Joins tokens with single spaces. An empty list gives an empty string.
     */
    private static String joinTokens(List<String> tokens) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < tokens.size(); index++) {
            if (index > 0) builder.append(' ');
            builder.append(tokens.get(index));
        }
        return builder.toString();
    }

    /**
     * Wraps IOException in IllegalStateException. Callers such as hasValidKeywordFiles therefore
     * see a read failure as an unchecked exception.
     */
    private KeywordMatcher.ParsedKeywords loadKeywordFile(String path) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            List<String> lines = readLines(inputStream);
            return KeywordMatcher.parseKeywordLines(lines);
        } catch (IOException error) {
            throw new IllegalStateException("Failed to read phonetic keywords file: " + path, error);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * InputStreamReader is built without a charset, so the platform default charset decodes the
     * file.
     */
    private static List<String> readLines(InputStream inputStream) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Copies every name from getModelFileNames that is missing or empty, then returns four fixed
     * names. Those four are expected to be among the copied names, because no other files are
     * copied here.
     */
    private ModelPaths resolveModelPaths() {
        for (String file : KeywordSpotter.getModelFileNames()) {
            ensureModelAsset("sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01/" + file, modelFile(file));
        }

        return new ModelPaths(
                modelFile("encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx").getAbsolutePath(),
                modelFile("decoder-epoch-12-avg-2-chunk-16-left-64.onnx").getAbsolutePath(),
                modelFile("joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx").getAbsolutePath(),
                modelFile("tokens.txt").getAbsolutePath()
        );
    }

    private File modelFile(String fileName) {
        return new File(KeywordSpotter.modelFilePath(appContext.getFilesDir().getAbsolutePath(), fileName));
    }

    private File keywordsDir() {
        return new File(KeywordSpotter.keywordsDirPath(appContext.getFilesDir().getAbsolutePath()));
    }

    private File sherpaDir() {
        return new File(appContext.getFilesDir(), "sherpa-onnx");
    }

    /**
     * Each call gets a fresh, time-stamped name, so an old temp directory left by a failed run is
     * not reused.
     */
    private File newKeywordsTempDir() {
        return new File(sherpaDir(), "keywords_tmp_" + System.currentTimeMillis());
    }

    /**
     * Throws if the selected file is not a regular file in the installed keywords directory.
     * prepareKeywords must run first.
     */
    private String resolveKeywordsPath(KeywordSpotter.KeywordsFile keywords) {
        File file = new File(keywordsDir(), keywords.getFileName());
        if (!file.isFile()) {
            throw new IllegalStateException("Keywords file not found: " + file.getAbsolutePath());
        }
        return file.getAbsolutePath();
    }

    /**
     * An existing directory that passes validation is kept as is. Otherwise the archive is
     * extracted into a temp directory and swapped in. The finally block removes the temp directory
     * on any failure, including the unchecked exception from a bad keyword file.
     */
    private void prepareKeywords() {
        if (hasValidKeywordFiles(keywordsDir())) {
            return;
        }
        File tempDir = newKeywordsTempDir();
        boolean installed = false;
        try {
            extractKeywordsZip(assets.open("keywords.zip"), tempDir);
            installKeywordsDir(tempDir);
            installed = true;
        } catch (IOException error) {
            throw new IllegalStateException("Failed to prepare sherpa phonetic keywords", error);
        } finally {
            if (!installed) {
                deleteRecursively(tempDir);
            }
        }
    }

    /**
     * Swaps directories by renaming. The old directory is moved to a backup and restored if the
     * new one cannot be moved in. If the old directory cannot be renamed it is deleted instead,
     * and no rollback is possible.
     */
    private void installKeywordsDir(File tempDir) throws IOException {
        File target = keywordsDir();
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Failed to create sherpa internal directory: " + parent);
        }
        File backup = new File(sherpaDir(), "keywords_backup_" + System.currentTimeMillis());
        boolean hasBackup = false;
        if (target.exists()) {
            if (target.renameTo(backup)) {
                hasBackup = true;
            } else {
                deleteRecursively(target);
            }
        }
        if (!tempDir.renameTo(target)) {
            if (hasBackup) {
                backup.renameTo(target);
            }
            throw new IOException("Failed to move keywords temp directory into place");
        }
        if (hasBackup) {
            deleteRecursively(backup);
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. A failed
     * delete falls back to deleteOnExit.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Any existing non-empty file is taken as a complete copy and returned without copying.
     */
    private File ensureModelAsset(String assetName, File targetFile) {
        if (targetFile.isFile() && targetFile.length() > 0) {
            return targetFile;
        }
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("Failed to create sherpa model directory: " + parent);
        }
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = assets.open(assetName);
            outputStream = new FileOutputStream(targetFile);
            copyStream(inputStream, outputStream);
            return targetFile;
        } catch (IOException error) {
            // A partial copy is deleted so the non-empty check above does not later accept it.
            if (targetFile.isFile() && !targetFile.delete()) {
                targetFile.deleteOnExit();
            }
            throw new IllegalStateException("Failed to copy sherpa asset: " + assetName, error);
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }
    }

    /**
     * Always copies and overwrites the target. An IOException deletes any partial file and returns
     * null instead of throwing, so callers must check for null.
     */
    private File copyModelFromAssets(String assetName, File targetFile) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            File parent = targetFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IllegalStateException("Failed to create sherpa model directory: " + parent);
            }
            inputStream = assets.open(assetName);
            outputStream = new FileOutputStream(targetFile);
            copyStream(inputStream, outputStream);
        } catch (IOException e) {
            if (targetFile.isFile() && !targetFile.delete()) {
                targetFile.deleteOnExit();
            }
            return null;
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }
        return targetFile;
    }

    /**
     * May return null. initialize then passes an empty VAD path to the recorder.
     */
    private File ensureVadModel() {
        File targetFile = modelFile("silero_vad.onnx");
        if (targetFile.isFile() && targetFile.length() > 0) return targetFile;
        return copyModelFromAssets("sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01/silero_vad.onnx", targetFile);
    }

    private File ensureDenoiserModel() {
        File targetFile = modelFile("gtcrn_simple.onnx");
        if (targetFile.isFile() && targetFile.length() > 0) return targetFile;
        return copyModelFromAssets("sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01/gtcrn_simple.onnx", targetFile);
    }

    /**
     * Frees the handle and drops every buffer and timestamp that belongs to it. resetDenoiser does
     * the same but keeps the handle.
     */
    private void releaseDenoiser() {
        if (denoiserHandle != 0) {
            SherpaKwsEngine.releaseOnlineSpeechDenoiser(denoiserHandle);
            denoiserHandle = 0;
        }
        denoisedSamples = new float[0];
        timestampTracker.clear();
        denoisedTimestamp = -1L;
        frameChunker.clear();
    }

    private File requireDenoiserModel() {
        File modelFile = ensureDenoiserModel();
        if (modelFile == null || !modelFile.isFile() || modelFile.length() == 0) {
            throw new IllegalStateException("Required GTCRN denoiser model is missing");
        }
        return modelFile;
    }

    private void releaseVad() {
        if (vadHandle != 0) {
            SherpaKwsEngine.releaseVoiceActivityDetector(vadHandle);
            vadHandle = 0;
        }
        voiceGate.clearState();
    }

    /**
     * flushDenoiserAndMatch calls negate(true) to pass false for includePending.
     */
    static boolean negate(boolean value) {
        return !value;
    }

    static boolean bothNonZero(long first, long second) {
        return first != 0L && second != 0L;
    }

    /**
     * Returns true if any complete window in this call is speech. All full windows are still fed
     * to the detector, so its state sees every frame.
     */
    private boolean runVad(float[] samples, int length) {
        if (vadHandle == 0 || samples == null || length <= 0) return false;
        frameChunker.append(samples, length);
        boolean speaking = false;
        while (frameChunker.readFrame(vadFrame)) {
            if (SherpaKwsEngine.detectVoiceActivity(vadHandle, vadFrame, SherpaKwsEngine.VAD_WINDOW_SIZE)) {
                speaking = true;
            }
        }
        return speaking;
    }

    /**
     * Pushes the last partial window into the detector. The result is ignored because this runs
     * only during finish and release.
     */
    private void feedVadRemainder() {
        if (vadHandle != 0 && frameChunker.drain(vadFrame)) {
            SherpaKwsEngine.detectVoiceActivity(vadHandle, vadFrame, SherpaKwsEngine.VAD_WINDOW_SIZE);
        }
    }

    /**
     * Keeps the native denoiser but restarts its stream state and clears the timestamp and frame
     * bookkeeping, ready for the next segment.
     */
    private void resetDenoiser() {
        if (denoiserHandle != 0) {
            SherpaKwsEngine.resetOnlineSpeechDenoiser(denoiserHandle);
        }
        timestampTracker.clear();
        denoisedTimestamp = -1L;
        frameChunker.clear();
    }

    private void clearMatchers() {
        synchronized (lock) {
            releaseMatcherGroup();
        }
    }

    /**
     * Snapshots the active keywords before taking the lock, then rebuilds the matcher group from
     * them.
     */
    private void applyKeywordList() {
        List<KeywordMatcher.KeywordEntry> activeKeywords = keywordSequence.activeKeywords();
        synchronized (lock) { applyKeywords(activeKeywords); }
    }

    /**
     * The caller must hold the lock.
     */
    private void releaseMatcherGroup() {
        if (matcherGroup != 0) {
            SherpaKwsEngine.releasePhoneticMatcherGroup(matcherGroup);
            matcherGroup = 0;
        }
        appliedKeywords = Collections.emptyList();
    }

    /**
     * Builds two parallel arrays: tokenSequences[i] is the phonetic token list for words[i]. An
     * empty or null list returns 0 without a native call.
     */
    private long createMatcherGroup(List<KeywordMatcher.KeywordEntry> keywords) {
        if (keywords == null || keywords.isEmpty()) return 0;
        String[][] tokenSequences = new String[keywords.size()][];
        String[] words = new String[keywords.size()];
        for (int index = 0; index < keywords.size(); index++) {
            KeywordMatcher.KeywordEntry entry = keywords.get(index);
            tokenSequences[index] = entry.getTokens().toArray(new String[0]);
            words[index] = entry.getWord();
            Log.w(TAG, "[PhoneticVoiceManager] onKeywordDectected next keyword:" + words[index]);
        }
        return SherpaKwsEngine.createPhoneticMatcherGroup(tokenSequences, words);
    }

    /**
     * The caller must hold the lock. The old group is always freed first, so an empty list leaves
     * matcherGroup at zero.
     */
    private void applyKeywords(List<KeywordMatcher.KeywordEntry> keywords) {
        releaseMatcherGroup();
        if (keywords == null || keywords.isEmpty()) {
            appliedKeywords = Collections.emptyList();
            return;
        }
        matcherGroup = createMatcherGroup(keywords);
        appliedKeywords = Collections.unmodifiableList(new ArrayList<>(keywords));
    }

    /**
     * Each stream is created with the current hotwords. A stream made before a rebind keeps the
     * old ones.
     */
    long createStream() {
        if (recognizerHandle == 0 || TextUtils.isEmpty(hotwords)) {
            throw new IllegalStateException("Online recognizer is not initialized");
        }
        Log.i(TAG, "[PhoneticVoiceManager] stream create: hotwords=" + hotwords);
        return SherpaKwsEngine.createOnlineStreamHot(recognizerHandle, hotwords);
    }

    private void resetMatcherGroup() {
        synchronized (lock) {
            if (matcherGroup != 0) SherpaKwsEngine.resetPhoneticMatcherGroup(matcherGroup);
        }
    }

    /**
     * -1 with fallback 500 gives 500, and 200 with fallback 500 gives 200. markSegmentStart relies
     * on this to set the start only once.
     */
    static long nonNegativeOr(long candidate, long fallback) {
        return candidate < 0 ? fallback : candidate;
    }

    /**
     * Reads into the shared recordBuffer and returns the count. Callers read the samples through
     * getRecordBuffer.
     */
    int readBufferedSamples() {
        return audioBuffer.read(recordBuffer);
    }

    boolean isVoiceActive() {
        return voiceGate.isSpeaking();
    }

    boolean isSingleKeywordMode() {
        return keywordSequence.mode == KeywordMode.SingleKeyword;
    }

    String currentKeywordsLabel() {
        return keywordSequence.label();
    }

    float[] getDenoisedSamples() { return denoisedSamples; }

    long getDenoisedTimestamp() { return denoisedTimestamp; }

    float[] getRecordBuffer() { return recordBuffer; }

    boolean suspendCapture(boolean suspended) {
        return SherpaKwsEngine.suspendPhoneticCapture(recorderHandle, suspended);
    }

    long getBufferedSampleCount() { return audioBuffer.getReadTimestamp(); }

    /**
     * Samples are buffered only while the gate reports no speech. Once speaking, incoming audio is
     * not written here.
     */
    void feedAudio(float[] samples, int length, long timestamp) {
        if (!voiceGate.isSpeaking()) {
            audioBuffer.write(samples, length, timestamp);
        }
    }

    /**
     * The VAD path and the energy path take different sample arrays. Only one pair is used,
     * depending on whether a VAD handle exists.
     */
    SpeechGate.GateResult checkVoice(float[] vadSamples, int vadLength,
                                      float[] energySamples, int energyLength) {
        boolean speaking = vadHandle != 0
                ? runVad(vadSamples, vadLength)
                : hasVoiceEnergy(energySamples, energyLength);
        return voiceGate.update(speaking);
    }

    /**
     * A negative native count means the output buffer is too small, and its magnitude is the size
     * needed. For example, -960 grows the buffer to 960 and the call is retried once. The input
     * length and timestamp are pushed before enhancing, so consume can assign the output its
     * capture time.
     */
    int enhanceAudio(float[] samples, int length, long timestamp) {
        if (denoiserHandle == 0 || samples == null || samples.length == 0 || length <= 0) {
            denoisedTimestamp = -1L;
            return 0;
        }
        timestampTracker.push(length, timestamp);
        denoisedSamples = ensureCapacity(denoisedSamples, length);
        int count = SherpaKwsEngine.enhanceSpeechSamples(denoiserHandle, samples, length, denoisedSamples);
        if (count < 0) {
            denoisedSamples = ensureCapacity(denoisedSamples, -count);
            count = SherpaKwsEngine.enhanceSpeechSamples(denoiserHandle, samples, length, denoisedSamples);
        }
        // A result that is still negative after the retry is treated as no output.
        count = Math.max(0, count);
        denoisedTimestamp = timestampTracker.consume(count);
        return count;
    }

    void markSegmentStart(long millis) {
        segmentStartMillis = nonNegativeOr(segmentStartMillis, millis);
    }

    /**
     * Matches with pending endpoint tokens carried in and with the energy gate active.
     */
    List<RecognitionEvent> matchAudio(int keywordsId, long stream, float[] samples, int length) {
        return matchChunk(keywordsId, stream, samples, length, true);
    }

    /**
     * Trailing denoised audio and the silence padding are matched before any reset, so late
     * matches are still reported. Pending endpoint tokens survive this reset; the segment start
     * does not, and it goes back to unset.
     */
    List<RecognitionEvent> finishAndDrain(int keywordsId, long stream) {
        List<RecognitionEvent> events = new ArrayList<>(flushDenoiserAndMatch(keywordsId, stream));
        events.addAll(flushTailPadding(keywordsId, stream));
        feedVadRemainder();
        if (recognizerHandle != 0 && stream != 0) SherpaKwsEngine.resetOnlineStream(recognizerHandle, stream);
        resetMatcherGroup();
        if (vadHandle != 0) SherpaKwsEngine.resetVoiceActivityDetector(vadHandle);
        resetDenoiser();
        voiceGate.reset();
        audioBuffer.reset();
        segmentStartMillis = -1L;
        return events;
    }

    /**
     * Single-keyword mode binds only the first match, while multi-keyword mode binds all of them.
     * On success the sequence holds all matches with the given name as its label, and its index
     * goes back to 0. A new stream is always created.
     */
    long bindKeyword(String name, long currentStream) {
        synchronized (lock) {
            List<KeywordMatcher.KeywordEntry> matches = lookupKeywords(name);
            if (matches.isEmpty()) return 0L;
            List<KeywordMatcher.KeywordEntry> entries = keywordSequence.mode == KeywordMode.MultiKeyword
                    ? matches : Collections.singletonList(matches.get(0));
            long stream = bindKeywordStream(entries, currentStream, true, false, false, 0L, name);
            if (stream != 0L) {
                String label = name == null || name.trim().isEmpty() ? keywordSequence.label() : name;
                keywordSequence.setKeywordsWithLabel(matches, label);
            }
            return stream;
        }
    }

    /**
     * In single-keyword mode this binds the next entry while reusing the current stream. When
     * there is no next entry, which is always the case in multi-keyword mode, the recorder is told
     * to start its next segment and the current stream is returned unchanged.
     */
    long advanceKeyword(long currentStream) {
        synchronized (lock) {
            List<KeywordMatcher.KeywordEntry> entries = keywordSequence.peekNext();
            if (entries.isEmpty()) {
                if (keywordSequence.mode == KeywordMode.SingleKeyword) {
                    SherpaKwsEngine.nextPhoneticRecordingOnlySegment(recorderHandle);
                    Log.i(TAG, "keyword_sequence_exhausted");
                } else {
                    SherpaKwsEngine.nextPhoneticRecordSegment(recorderHandle);
                }
                return currentStream;
            }
            long stream = bindKeywordStream(entries, currentStream, true, true, false, 0L, null);
            if (stream != 0L) keywordSequence.advance();
            return stream;
        }
    }

    /**
     * A null or blank name rebinds the current full keyword list. This path uses the
     * recorder-replace call with the generation arguments instead of the transactional switch, and
     * it always creates a new stream.
     */
    long replaceKeywordBinding(String name, long currentStream, boolean retireCurrentGeneration,
                               long nextDeliveryGeneration) {
        synchronized (lock) {
            List<KeywordMatcher.KeywordEntry> matches = name != null && !name.trim().isEmpty()
                    ? lookupKeywords(name) : keywordSequence.keywords;
            if (matches.isEmpty()) return 0L;
            List<KeywordMatcher.KeywordEntry> entries = keywordSequence.mode == KeywordMode.MultiKeyword
                    ? matches : Collections.singletonList(matches.get(0));
            long stream = bindKeywordStream(entries, currentStream, false, false,
                    retireCurrentGeneration, nextDeliveryGeneration, name);
            if (stream != 0L) {
                String label = name == null || name.trim().isEmpty() ? keywordSequence.label() : name;
                keywordSequence.setKeywordsWithLabel(matches, label);
            }
            return stream;
        }
    }

    /**
     * The new matcher group is created first. The stream is reused only when the binding is both
     * transactional and migrating; otherwise a new stream is created with the new hotwords. The
     * fields change only after the native switch succeeds. On failure only the new group and any
     * new stream are freed, so the old binding stays in place.
     */
    private long bindKeywordStream(List<KeywordMatcher.KeywordEntry> keywordEntries,
                                   long currentStream,
                                   boolean transactional,
                                   boolean migrateActiveState,
                                   boolean retireCurrentGeneration,
                                   long nextDeliveryGeneration,
                                   String binderName) {
        String nextHotwords = KeywordMatcher.formatMatches(keywordEntries);
        long nextMatcherGroup = createMatcherGroup(keywordEntries);
        if (nextMatcherGroup == 0L) throw new IllegalStateException("Failed to create phonetic matcher group");
        long nextStream = 0L;
        try {
            if (transactional && migrateActiveState) nextStream = currentStream;
            else nextStream = SherpaKwsEngine.createOnlineStreamHot(recognizerHandle, nextHotwords);
            if (nextStream == 0L) throw new IllegalStateException("Failed to create keyword stream");
            if (transactional) {
                if (!SherpaKwsEngine.advancePhoneticKeywordBinding(
                        recognizerHandle, nextStream, 0.24F,
                        nextMatcherGroup, recorderHandle, migrateActiveState, binderName)) {
                    throw new IllegalStateException("Native keyword switch rejected");
                }
            } else SherpaKwsEngine.replacePhoneticAudioRecorderBinding(
                    recognizerHandle, nextStream, 0.24F, nextMatcherGroup,
                    recorderHandle, retireCurrentGeneration, nextDeliveryGeneration);
            long oldMatcherGroup;
            // The lock is reentrant, so the public callers, which already hold it, can enter this
            // block.
            synchronized (lock) {
                oldMatcherGroup = matcherGroup;
                matcherGroup = nextMatcherGroup;
                appliedKeywords = Collections.unmodifiableList(new ArrayList<>(keywordEntries));
                hotwords = nextHotwords;
            }
            if (oldMatcherGroup != 0L) SherpaKwsEngine.releasePhoneticMatcherGroup(oldMatcherGroup);
            long oldStream = currentStream;
            // When a new stream was created, the caller's old stream is released here. Callers
            // must replace their handle with the returned value.
            if (nextStream != oldStream) releaseStream(oldStream);
            Log.i(TAG, "[PhoneticVoiceManager] keyword binding: old=" + oldStream
                    + ", new=" + nextStream + ", matcher=" + nextMatcherGroup
                    + ", hotwords=" + nextHotwords + ", recorderRestarted=false");
            return nextStream;
        } catch (RuntimeException error) {
            if (nextStream != 0L && nextStream != currentStream) SherpaKwsEngine.releaseStream(nextStream);
            SherpaKwsEngine.releasePhoneticMatcherGroup(nextMatcherGroup);
            throw error;
        }
    }

    /**
     * Never shrinks, and a replacement array does not carry over old contents. A 512-sample buffer
     * asked for 960 becomes a fresh, zeroed 960 array.
     */
    private static float[] ensureCapacity(float[] samples, int length) {
        if (length <= 0) return samples == null ? new float[0] : samples;
        if (samples == null || samples.length < length) return new float[length];
        return samples;
    }

    private List<RecognitionEvent> flushDenoiserAndMatch(int keywordsId, long stream) {
        int count = flushDenoiser();
        if (count <= 0) return Collections.emptyList();
        return matchChunk(keywordsId, stream, denoisedSamples, count, negate(true));
    }

    private List<RecognitionEvent> matchChunk(int keywordsId, long stream, float[] samples, int length, boolean includePending) {
        return matchSamples(keywordsId, stream, samples, length, includePending, false);
    }

    /**
     * Reserves at least 512 samples, then uses the same negative-count resize and retry as
     * enhanceAudio. The buffered input timestamps are consumed only when output is produced.
     */
    private int flushDenoiser() {
        if (denoiserHandle == 0) {
            denoisedTimestamp = -1L;
            return 0;
        }
        denoisedSamples = ensureCapacity(denoisedSamples, 512);
        int count = SherpaKwsEngine.flushOnlineSpeechDenoiser(denoiserHandle, denoisedSamples);
        if (count < 0) {
            denoisedSamples = ensureCapacity(denoisedSamples, -count);
            count = SherpaKwsEngine.flushOnlineSpeechDenoiser(denoiserHandle, denoisedSamples);
        }
        if (count > 0) {
            denoisedTimestamp = timestampTracker.consume(count);
            return count;
        }
        denoisedTimestamp = -1L;
        return 0;
    }

    enum KeywordMode { SingleKeyword, MultiKeyword }

    /**
     * The index is used only in single-keyword mode, where it selects the active entry.
     */
    static final class KeywordSequence {
        KeywordMode mode = KeywordMode.SingleKeyword;
        private List<KeywordMatcher.KeywordEntry> keywords = Collections.emptyList();
        private int index;
        private String labelOverride;

        List<KeywordMatcher.KeywordEntry> activeKeywords() {
            if (keywords.isEmpty()) return Collections.emptyList();
            if (mode == KeywordMode.MultiKeyword) return keywords;
            return Collections.singletonList(keywords.get(index));
        }

        /**
         * Returns the next entry only in single-keyword mode and only when one exists. For
         * example, with three entries and index 2, the result is empty.
         */
        List<KeywordMatcher.KeywordEntry> peekNext() {
            if (mode != KeywordMode.SingleKeyword || index + 1 >= keywords.size()) {
                return Collections.emptyList();
            }
            return Collections.singletonList(keywords.get(index + 1));
        }

        void advance() {
            if (!peekNext().isEmpty()) index++;
        }

        /**
         * The label override wins when it is set. Otherwise the words are joined with commas, so
         * entries "a" and "b" give "a,b".
         */
        String label() {
            if (labelOverride != null) return labelOverride;
            StringBuilder builder = new StringBuilder();
            for (KeywordMatcher.KeywordEntry entry : keywords) {
                if (builder.length() > 0) builder.append(',');
                builder.append(entry.getWord());
            }
            return builder.toString();
        }

        void setKeywords(List<KeywordMatcher.KeywordEntry> values) {
            setKeywordsWithLabel(values, null);
        }

        /**
         * Copies the values into an unmodifiable list and resets the index to 0. A null label
         * makes label() build the text from the words again.
         */
        void setKeywordsWithLabel(List<KeywordMatcher.KeywordEntry> values, String label) {
            labelOverride = label;
            keywords = Collections.unmodifiableList(new ArrayList<>(values));
            index = 0;
        }
    }

    /**
     * Holds the absolute paths of the encoder, decoder, joiner and tokens files passed to the
     * native recognizer.
     */
    private static final class ModelPaths {
        private final String modelEncoder;
        private final String modelDecoder;
        private final String modelJoiner;
        private final String tokensFile;

        private ModelPaths(String modelEncoder, String modelDecoder, String modelJoiner, String tokensFile) {
            this.modelEncoder = modelEncoder;
            this.modelDecoder = modelDecoder;
            this.modelJoiner = modelJoiner;
            this.tokensFile = tokensFile;
        }
    }
}
