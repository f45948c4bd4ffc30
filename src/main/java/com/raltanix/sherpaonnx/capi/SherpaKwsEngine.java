/*
 * Bridges Java to native libraries for streaming speech recognition, keyword spotting, voice
 * activity detection, speech denoising, phonetic matching and a native audio recorder, with each
 * native object held as an opaque long handle. The create methods combine caller-supplied model
 * paths with the fixed constants below, and turn a zero handle into an IllegalStateException, so a
 * returned handle is never zero. The process, sync, reset and release wrappers check handles and
 * input before crossing into native code, clamp sample counts to the array length, and return a
 * neutral value instead of calling native code when there is nothing to do. Streams come from a
 * recognizer or spotter and are passed back alongside it on every call. The caller owns each
 * handle until it passes that handle to the matching release method.
 */
package com.raltanix.sherpaonnx.capi;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class SherpaKwsEngine {
    static {
        // Runs once at class initialization, before any native method can be called; if a library
        // cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class fails to
        // initialize, so every later use of it fails too.
        System.loadLibrary("onnxruntime");
        System.loadLibrary("sherpa-onnx-c-api");
        System.loadLibrary("sherpa_kws_jni");
    }

    public static final String DECODING_METHOD = "modified_beam_search";
    /**
     * Passed only to the keyword spotter, together with KEYWORDS_THRESHOLD and MAX_ACTIVE_PATHS.
     */
    public static final float KEYWORDS_SCORE = 1.5f;
    public static final float KEYWORDS_THRESHOLD = 0.1f;
    /**
     * Passed to both recognizer variants and to the spotter, so all three get the same feature
     * size.
     */
    public static final int FEATURE_DIM = 80;
    /**
     * Shared by the hotword recognizer and the keyword spotter.
     */
    public static final int MAX_ACTIVE_PATHS = 2;
    /**
     * Passed only to createOnlineRecognizerHot.
     */
    public static final float HOTWORDS_SCORE = 2.5f;
    /**
     * Used only by createOnlineRecognizerHot; every other create call passes NUM_THREADS.
     */
    public static final int ONLINE_NUM_THREADS = 4;
    /**
     * Sent with every create call and every block of PCM, so callers must supply samples at this
     * rate; for example, VAD_WINDOW_SIZE of 512 samples spans 32 ms at 16000 Hz.
     */
    public static final int SAMPLE_RATE = 16000;
    public static final int NUM_THREADS = 1;
    /**
     * Default detection threshold for createVoiceActivityDetector and for the short
     * createPhoneticAudioRecorder overload; the long overload lets the caller pass its own.
     */
    public static final float VAD_THRESHOLD = 0.25f;
    /**
     * The silence and maximum speech durations are fixed for both the detector and the recorder;
     * only the minimum speech duration can be overridden through the recorder overload.
     */
    public static final float VAD_MIN_SILENCE_DURATION = 0.5f;
    public static final float VAD_MIN_SPEECH_DURATION = 0.25f;
    public static final float VAD_MAX_SPEECH_DURATION = 10.0f;
    public static final int VAD_WINDOW_SIZE = 512;
    /**
     * Fallback provider for the denoiser when the caller gives none, and the provider the recorder
     * always gets.
     */
    public static final String SPEECH_ENHANCEMENT_PROVIDER = "cpu";

    private SherpaKwsEngine() {
    }

    /**
     * Creates a recognizer from the four model files with SAMPLE_RATE, FEATURE_DIM and
     * NUM_THREADS; a zero handle from native code becomes an IllegalStateException. Release the
     * handle with releaseOnlineRecognizer.
     */
    public static long createOnlineRecognizer(String encoder, String decoder, String joiner, String tokens) {
        long recognizer = nativeCreateOnlineRecognizer(
                encoder,
                decoder,
                joiner,
                tokens,
                SAMPLE_RATE,
                FEATURE_DIM,
                NUM_THREADS
        );
        if (recognizer == 0L) {
            throw new IllegalStateException("Failed to create sherpa C API online recognizer");
        }
        return recognizer;
    }

    /**
     * Same as createOnlineRecognizer, but also passes a hotwords file, HOTWORDS_SCORE and
     * MAX_ACTIVE_PATHS, and uses ONLINE_NUM_THREADS (4) instead of NUM_THREADS (1).
     */
    public static long createOnlineRecognizerHot(
            String encoder,
            String decoder,
            String joiner,
            String tokens,
            String hotwordsFile
    ) {
        long recognizer = nativeCreateOnlineRecognizerHot(
                encoder,
                decoder,
                joiner,
                tokens,
                hotwordsFile,
                SAMPLE_RATE,
                FEATURE_DIM,
                ONLINE_NUM_THREADS,
                HOTWORDS_SCORE,
                MAX_ACTIVE_PATHS
        );
        if (recognizer == 0L) {
            throw new IllegalStateException("Failed to create sherpa C API online recognizer");
        }
        return recognizer;
    }

    public static long createOnlineSpeechDenoiser(String denoiserModel, String provider) {
        long denoiser = nativeCreateOnlineSpeechDenoiser(
                denoiserModel,
                SAMPLE_RATE,
                NUM_THREADS,
                provider == null || provider.length() == 0 ? SPEECH_ENHANCEMENT_PROVIDER : provider
        );
        if (denoiser == 0L) {
            throw new IllegalStateException("Failed to create sherpa C API online speech denoiser");
        }
        return denoiser;
    }

    /**
     * The recognizer handle is forwarded without a zero check; the stream must later go together
     * with this same recognizer to processOnlineSamples and resetOnlineStream.
     */
    public static long createOnlineStream(long recognizer) {
        long stream = nativeCreateOnlineStream(recognizer);
        if (stream == 0L) {
            throw new IllegalStateException("Failed to create sherpa C API online stream");
        }
        return stream;
    }

    /**
     * Like createOnlineStream, but passes a hotwords string for this one stream.
     */
    public static long createOnlineStreamHot(long recognizer, String hotwords) {
        long stream = nativeCreateOnlineStreamHot(recognizer, hotwords);
        if (stream == 0L) {
            throw new IllegalStateException("Failed to create sherpa C API online stream");
        }
        return stream;
    }

    /**
     * Uses VAD_THRESHOLD, VAD_MIN_SPEECH_DURATION and low-latency mode on.
     */
    public static long createPhoneticAudioRecorder(String vadModel, String denoiserModel) {
        return createPhoneticAudioRecorder(
                vadModel,
                denoiserModel,
                VAD_THRESHOLD,
                VAD_MIN_SPEECH_DURATION,
                true
        );
    }

    public static long createPhoneticAudioRecorder(
            String vadModel,
            String denoiserModel,
            float vadThreshold,
            float minSpeechDuration,
            boolean lowLatency
    ) {
        long recorder = nativeCreatePhoneticAudioRecorder(
                vadModel == null ? "" : vadModel,
                denoiserModel == null ? "" : denoiserModel,
                SAMPLE_RATE,
                vadThreshold,
                VAD_MIN_SILENCE_DURATION,
                minSpeechDuration,
                VAD_MAX_SPEECH_DURATION,
                VAD_WINDOW_SIZE,
                NUM_THREADS,
                SPEECH_ENHANCEMENT_PROVIDER,
                lowLatency
        );
        if (recorder == 0L) {
            throw new IllegalStateException("Failed to create native phonetic audio recorder");
        }
        return recorder;
    }

    /**
     * Null arguments are replaced with empty arrays so the native side always receives non-null
     * arrays; whatever it then does with empty input decides whether a zero handle, and so the
     * exception, follows.
     */
    public static long createPhoneticMatcherGroup(String[][] sequences, String[] tags) {
        long group = nativeCreatePhoneticMatcherGroup(
                sequences == null ? new String[0][] : sequences,
                tags == null ? new String[0] : tags
        );
        if (group == 0L) {
            throw new IllegalStateException("Failed to create phonetic matcher group");
        }
        return group;
    }

    /**
     * Unlike createPhoneticMatcherGroup, tokenSequences goes to native code as given, including
     * null.
     */
    public static long createPhoneticSession(String[] tokenSequences) {
        long session = nativeCreatePhoneticSession(tokenSequences);
        if (session == 0L) {
            throw new IllegalStateException("Failed to create phonetic matcher session");
        }
        return session;
    }

    /**
     * Builds a keyword spotter from the model files and a keywords file, using the keyword score,
     * threshold and path limit constants. Streams for it come from createStream, and audio is fed
     * through processSamples.
     */
    public static long createSpotter(
            String encoder,
            String decoder,
            String joiner,
            String tokens,
            String keywordsFile
    ) {
        long spotter = nativeCreateSpotter(
                encoder,
                decoder,
                joiner,
                tokens,
                keywordsFile,
                SAMPLE_RATE,
                FEATURE_DIM,
                NUM_THREADS,
                KEYWORDS_SCORE,
                KEYWORDS_THRESHOLD,
                MAX_ACTIVE_PATHS
        );
        if (spotter == 0L) {
            throw new IllegalStateException("Failed to create sherpa C API keyword spotter");
        }
        return spotter;
    }

    /**
     * Creates a stream bound to the given spotter; the spotter handle is not checked for zero
     * here. Free it with releaseStream.
     */
    public static long createStream(long spotter, String hotwords) {
        long stream = nativeCreateStream(spotter, hotwords);
        if (stream == 0L) {
            throw new IllegalStateException("Failed to create sherpa C API keyword stream");
        }
        return stream;
    }

    /**
     * Every detector setting except the model path comes from the VAD constants, so all detectors
     * created here behave the same.
     */
    public static long createVoiceActivityDetector(String vadModel) {
        long detector = nativeCreateVoiceActivityDetector(
                vadModel,
                SAMPLE_RATE,
                NUM_THREADS,
                VAD_THRESHOLD,
                VAD_MIN_SILENCE_DURATION,
                VAD_MIN_SPEECH_DURATION,
                VAD_MAX_SPEECH_DURATION,
                VAD_WINDOW_SIZE
        );
        if (detector == 0L) {
            throw new IllegalStateException("Failed to create sherpa C API voice activity detector");
        }
        return detector;
    }

    /**
     * Uses the whole array; a null array gives a count of 0 and then false from the overload.
     */
    public static boolean detectVoiceActivity(long detector, float[] pcm) {
        return detectVoiceActivity(detector, pcm, pcm == null ? 0 : pcm.length);
    }

    /**
     * Returns false without calling native code when the handle is zero or there are no samples.
     * The count is clamped to the array length, so sampleCount 1024 on a 512-sample array sends
     * 512, and a zero or negative count returns false.
     */
    public static boolean detectVoiceActivity(long detector, float[] pcm, int sampleCount) {
        if (detector == 0L || pcm == null || pcm.length == 0) {
            return false;
        }
        int safeCount = Math.min(sampleCount, pcm.length);
        if (safeCount <= 0) {
            return false;
        }
        return nativeDetectVoiceActivity(detector, pcm, safeCount);
    }

    /**
     * Allocates an output buffer the size of the input and lets the four-argument overload fill
     * it. The native count can be smaller than the input: for 512 samples in and 320 returned, the
     * first 320 values are copied into a new array. A count of zero or less, including the zero
     * returned for a zero denoiser handle, yields an empty array.
     */
    public static float[] enhanceSpeechSamples(long denoiser, float[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return new float[0];
        }
        float[] enhanced = new float[pcm.length];
        int count = enhanceSpeechSamples(denoiser, pcm, pcm.length, enhanced);
        if (count <= 0) {
            return new float[0];
        }
        // When the whole buffer was filled it is returned directly, which avoids a second copy.
        if (count == enhanced.length) {
            return enhanced;
        }
        float[] exact = new float[count];
        System.arraycopy(enhanced, 0, exact, 0, count);
        return exact;
    }

    /**
     * Returns 0 without calling native code on a zero handle, null arrays or an empty input;
     * otherwise the count is clamped to pcm.length and the native return value is passed back
     * unchanged. The enhanced array is written by native code, and its length is not checked
     * against the count here.
     */
    public static int enhanceSpeechSamples(long denoiser, float[] pcm, int sampleCount, float[] enhanced) {
        if (denoiser == 0L || pcm == null || enhanced == null || pcm.length == 0) {
            return 0;
        }
        int safeCount = Math.min(sampleCount, pcm.length);
        if (safeCount <= 0) {
            return 0;
        }
        return nativeEnhanceSpeechSamples(denoiser, pcm, safeCount, SAMPLE_RATE, enhanced);
    }

    /**
     * Passes the caller's buffer to native code for any samples the denoiser still holds and
     * returns the native count; a zero handle or a null or empty buffer returns 0 without a native
     * call.
     */
    public static int flushOnlineSpeechDenoiser(long denoiser, float[] remainder) {
        if (denoiser == 0L || remainder == null || remainder.length == 0) {
            return 0;
        }
        return nativeFlushOnlineSpeechDenoiser(denoiser, remainder);
    }

    /**
     * Feeds the whole array to the stream; a null array becomes a count of 0, and so a null
     * result.
     */
    public static OnlineResult processOnlineSamples(long recognizer, long stream, float[] pcm) {
        return processOnlineSamples(recognizer, stream, pcm, pcm == null ? 0 : pcm.length);
    }

    /**
     * Returns null rather than a result object when either handle is zero or there are no samples,
     * so callers must check for null before reading the result. The count is clamped to the array
     * length as in detectVoiceActivity.
     */
    public static OnlineResult processOnlineSamples(long recognizer, long stream, float[] pcm, int sampleCount) {
        if (recognizer == 0L || stream == 0L || pcm == null || pcm.length == 0) {
            return null;
        }
        int safeCount = Math.min(sampleCount, pcm.length);
        if (safeCount <= 0) {
            return null;
        }
        // Decoding happens in native code, which builds the OnlineResult; a null text or token
        // list from there is turned into an empty value by the OnlineResult constructor.
        return nativeProcessOnlineSamples(recognizer, stream, pcm, safeCount, SAMPLE_RATE);
    }

    /**
     * Keyword-spotter counterpart of processOnlineSamples for the whole array.
     */
    public static String processSamples(long spotter, long stream, float[] pcm) {
        return processSamples(spotter, stream, pcm, pcm == null ? 0 : pcm.length);
    }

    /**
     * Returns null on a zero handle or empty input, and otherwise whatever string the native
     * spotter returns for this block.
     */
    public static String processSamples(long spotter, long stream, float[] pcm, int sampleCount) {
        if (spotter == 0L || stream == 0L || pcm == null || pcm.length == 0) {
            return null;
        }
        int safeCount = Math.min(sampleCount, pcm.length);
        if (safeCount <= 0) {
            return null;
        }
        return nativeProcessSamples(spotter, stream, pcm, safeCount, SAMPLE_RATE);
    }

    /**
     * Like every release method here, this skips a zero handle. Handles are neither cleared nor
     * tracked, so a handle already released and passed again reaches native code a second time.
     */
    public static void releaseOnlineRecognizer(long recognizer) {
        if (recognizer != 0L) {
            nativeReleaseOnlineRecognizer(recognizer);
        }
    }

    public static void releaseOnlineSpeechDenoiser(long denoiser) {
        if (denoiser != 0L) {
            nativeReleaseOnlineSpeechDenoiser(denoiser);
        }
    }

    public static void releasePhoneticAudioRecorder(long recorder) {
        if (recorder != 0L) {
            nativeReleasePhoneticAudioRecorder(recorder);
        }
    }

    /**
     * Unlike the reset and release methods, this one rejects any zero handle with
     * IllegalArgumentException instead of skipping silently.
     */
    public static void replacePhoneticAudioRecorderBinding(
            long recognizer,
            long stream,
            float threshold,
            long matcherGroup,
            long recorder
    ) {
        if (recognizer == 0L || stream == 0L || matcherGroup == 0L || recorder == 0L) {
            throw new IllegalArgumentException("Missing native phonetic recorder binding");
        }
        nativeReplacePhoneticAudioRecorderBinding(
                recognizer,
                stream,
                threshold,
                matcherGroup,
                recorder
        );
    }

    /**
     * Same checks as the five-argument overload, but also sets the delivery flag and callback id
     * in the same native call, so the binding and the delivery settings change together.
     */
    public static void replacePhoneticAudioRecorderBinding(
            long recognizer,
            long stream,
            float threshold,
            long matcherGroup,
            long recorder,
            boolean deliveryEnabled,
            long deliveryCallbackId
    ) {
        if (recognizer == 0L || stream == 0L || matcherGroup == 0L || recorder == 0L) {
            throw new IllegalArgumentException("Missing native phonetic recorder binding");
        }
        nativeReplacePhoneticBindingAndDelivery(
                recognizer,
                stream,
                threshold,
                matcherGroup,
                recorder,
                deliveryEnabled,
                deliveryCallbackId
        );
    }

    /**
     * The reset methods below share one pattern: a zero handle, or a null or empty array for
     * resetPhoneticSessions, is ignored without a native call.
     */
    public static void resetOnlineSpeechDenoiser(long denoiser) {
        if (denoiser != 0L) {
            nativeResetOnlineSpeechDenoiser(denoiser);
        }
    }

    /**
     * Needs both handles; if either is zero nothing is reset.
     */
    public static void resetOnlineStream(long recognizer, long stream) {
        if (recognizer != 0L && stream != 0L) {
            nativeResetOnlineStream(recognizer, stream);
        }
    }

    public static void resetPhoneticAudioRecorderRecognition(long recorder) {
        if (recorder != 0L) {
            nativeResetPhoneticAudioRecorderRecognition(recorder);
        }
    }

    public static void resetPhoneticSession(long session) {
        if (session != 0L) {
            nativeResetPhoneticSession(session);
        }
    }

    public static void resetPhoneticMatcherGroup(long matcherGroup) {
        if (matcherGroup != 0L) {
            nativeResetPhoneticMatcherGroup(matcherGroup);
        }
    }

    /**
     * Only the array as a whole is checked; zero entries inside it are still passed to native
     * code.
     */
    public static void resetPhoneticSessions(long[] sessions) {
        if (sessions != null && sessions.length > 0) {
            nativeResetPhoneticSessions(sessions);
        }
    }

    public static void resetVoiceActivityDetector(long detector) {
        if (detector != 0L) {
            nativeResetVoiceActivityDetector(detector);
        }
    }

    public static void releaseSpotter(long spotter) {
        if (spotter != 0L) {
            nativeReleaseSpotter(spotter);
        }
    }

    public static void releasePhoneticSession(long session) {
        if (session != 0L) {
            nativeReleasePhoneticSession(session);
        }
    }

    public static void releasePhoneticMatcherGroup(long matcherGroup) {
        if (matcherGroup != 0L) {
            nativeReleasePhoneticMatcherGroup(matcherGroup);
        }
    }

    public static void releaseStream(long stream) {
        if (stream != 0L) {
            nativeReleaseStream(stream);
        }
    }

    public static void releaseVoiceActivityDetector(long detector) {
        if (detector != 0L) {
            nativeReleaseVoiceActivityDetector(detector);
        }
    }

    /**
     * A zero recorder handle is ignored; otherwise the flag and callback id go straight to native
     * code.
     */
    public static void setPhoneticDelivery(long recorder, boolean enabled, long callbackId) {
        if (recorder != 0L) {
            nativeSetPhoneticDelivery(recorder, enabled, callbackId);
        }
    }

    /**
     * Throws IllegalArgumentException for a zero handle and IllegalStateException when native code
     * returns null or a RecorderInfo whose started flag is false, so any returned info reports
     * isStarted true. Its sample rate, burst size and fallback reason describe how the recorder
     * actually opened.
     */
    public static RecorderInfo startPhoneticAudioRecorder(long recorder) {
        if (recorder == 0L) {
            throw new IllegalArgumentException("Missing native phonetic audio recorder");
        }
        RecorderInfo info = nativeStartPhoneticAudioRecorder(recorder);
        if (info == null || !info.isStarted()) {
            throw new IllegalStateException("Failed to start native phonetic audio recorder");
        }
        return info;
    }

    /**
     * Ignores a zero handle; unlike startPhoneticAudioRecorder, it never throws.
     */
    public static void stopPhoneticAudioRecorder(long recorder) {
        if (recorder != 0L) {
            nativeStopPhoneticAudioRecorder(recorder);
        }
    }

    /**
     * Matches a block of PCM against the matcher group through the recognizer stream. On a zero
     * handle or empty input it returns a one-element array holding MatchResult.empty() rather than
     * an empty array, so callers can always read element 0 and check isMatched.
     */
    public static MatchResult[] syncPhoneticMatcherGroup(
            long recognizer,
            long stream,
            float threshold,
            long matcherGroup,
            float[] pcm,
            int sampleCount,
            String[] prefixTokens,
            float[] prefixTimestamps
    ) {
        if (recognizer == 0L
                || stream == 0L
                || matcherGroup == 0L
                || pcm == null
                || pcm.length == 0) {
            return emptyMatchResults();
        }
        int safeCount = Math.min(sampleCount, pcm.length);
        if (safeCount <= 0) {
            return emptyMatchResults();
        }
        return nativeSyncPhoneticMatcherGroup(
                recognizer,
                stream,
                threshold,
                matcherGroup,
                pcm,
                safeCount,
                prefixTokens == null ? new String[0] : prefixTokens,
                prefixTimestamps == null ? new float[0] : prefixTimestamps,
                SAMPLE_RATE
        );
    }

    /**
     * The recorder variant of the sync: no PCM is passed from Java, only the handles, threshold
     * and SAMPLE_RATE.
     */
    public static MatchResult[] syncPhoneticMatcherGroupWithRecorder(
            long recognizer,
            long stream,
            float threshold,
            long matcherGroup,
            long recorder
    ) {
        if (recognizer == 0L
                || stream == 0L
                || matcherGroup == 0L
                || recorder == 0L) {
            return emptyMatchResults();
        }
        MatchResult[] results = nativeSyncPhoneticMatcherGroupWithRecorder(
                recognizer,
                stream,
                threshold,
                matcherGroup,
                recorder,
                SAMPLE_RATE
        );
        // A null native result is replaced with the same one-element placeholder as the
        // invalid-handle case; the PCM-based sync above returns the native array without this
        // check.
        if (results == null) {
            return emptyMatchResults();
        }
        return results;
    }

    /**
     * Returns the placeholder array when either handle is zero, the sessions array is null or
     * empty, or there are no samples; the count is clamped to the array length as elsewhere.
     */
    public static MatchResult[] syncPhoneticBestSession(
            long recorder,
            long session,
            float threshold,
            long[] sessions,
            float[] pcm,
            int sampleCount,
            String[] reserved,
            float[] limit,
            int maxResults
    ) {
        if (recorder == 0L
                || session == 0L
                || sessions == null
                || sessions.length == 0
                || pcm == null
                || pcm.length == 0) {
            return emptyMatchResults();
        }
        int safeCount = Math.min(sampleCount, pcm.length);
        if (safeCount <= 0) {
            return emptyMatchResults();
        }
        return nativeSyncPhoneticBestSession(
                recorder,
                session,
                threshold,
                sessions,
                pcm,
                safeCount,
                reserved == null ? new String[0] : reserved,
                limit == null ? new float[0] : limit,
                Math.max(0, maxResults),
                SAMPLE_RATE
        );
    }

    /**
     * The public natives from here on are called directly, with no Java-side checks of handles,
     * counts or nulls, so callers must supply live handles themselves.
     */
    public static native boolean advancePhoneticKeywordBinding(
            long recognizer,
            long stream,
            float threshold,
            long matcherGroup,
            long recorder,
            boolean resetCandidate,
            String keywords
    );
    public static native void beginPhoneticInterval(
            long recorder,
            long session,
            int retainedPreRollFrames,
            long matcherGroup
    );
    /**
     * Several of these take no handle at all, so any state they act on is not passed from Java on
     * each call.
     */
    public static native boolean configureSegmentRecording(int segmentCount, int segmentDurationMs);
    public static native String[] drainRecordingEvents();
    public static native void finishPhoneticInterval(long recorder);
    public static native String getRecordedSegments();
    public static native int nextPhoneticRecordSegment(long recorder);
    public static native int nextPhoneticRecordingOnlySegment(long recorder);
    public static native int nextRecordSegment();
    public static native void pauseRecordingSegment();
    public static native ByteBuffer recordedSegmentPcm(int index);
    public static native long recordingRoundId();
    public static native void refreshPhoneticDelivery(long recorder, boolean refreshCycle, long callbackId);
    public static native int resumeRecordingSegment();
    public static native int resumeRecordingSegmentWithKeywords(String contextKeywords);
    public static native long startRecordingRound(boolean fromUserButton);
    public static native void stopRecordingRound();
    public static native boolean suspendPhoneticCapture(long recorder, boolean suspended);
    public static native void suspendRecording(boolean suspended);

    /**
     * Private entry points, called only from the wrappers above, which apply the zero-handle
     * checks, count clamping and null replacement before these are reached.
     */
    private static native long nativeCreateOnlineRecognizer(
            String encoderPath,
            String decoderPath,
            String joinerPath,
            String tokensPath,
            int sampleRate,
            int featureDim,
            int numThreads
    );
    private static native long nativeCreateOnlineRecognizerHot(
            String encoderPath,
            String decoderPath,
            String joinerPath,
            String tokensPath,
            String hotwordsFile,
            int sampleRate,
            int featureDim,
            int numThreads,
            float hotwordsScore,
            int maxActivePaths
    );
    private static native long nativeCreateOnlineStream(long recognizerPointer);
    private static native long nativeCreateOnlineStreamHot(long recognizerPointer, String hotwords);
    private static native long nativeCreatePhoneticSession(String[] tokenSequences);
    private static native long nativeCreatePhoneticMatcherGroup(String[][] sequences, String[] tags);
    private static native long nativeCreatePhoneticAudioRecorder(
            String vadModelPath,
            String denoiserModelPath,
            int sampleRate,
            float vadThreshold,
            float vadMinSilenceDuration,
            float vadMinSpeechDuration,
            float vadMaxSpeechDuration,
            int vadWindowSize,
            int numThreads,
            String provider,
            boolean lowLatencyMode
    );
    private static native void nativeReleasePhoneticAudioRecorder(long recorderPointer);
    private static native void nativeSetPhoneticDelivery(
            long recorderPointer,
            boolean allowLiveBinding,
            long callbackId
    );
    private static native void nativeReplacePhoneticBindingAndDelivery(
            long recognizerPointer,
            long stream,
            float threshold,
            long matcherGroup,
            long recorderPointer,
            boolean allowLiveBinding,
            long callbackId
    );
    private static native void nativeReplacePhoneticAudioRecorderBinding(
            long recognizerPointer,
            long stream,
            float threshold,
            long matcherGroup,
            long recorderPointer
    );
    private static native RecorderInfo nativeStartPhoneticAudioRecorder(long recorderPointer);
    private static native void nativeStopPhoneticAudioRecorder(long recorderPointer);
    private static native void nativeResetPhoneticAudioRecorderRecognition(long recorderPointer);
    private static native String nativeProcessSamples(
            long spotterPointer,
            long streamPointer,
            float[] pcm,
            int sampleCount,
            int sampleRate
    );
    private static native OnlineResult nativeProcessOnlineSamples(
            long recognizerPointer,
            long streamPointer,
            float[] pcm,
            int sampleCount,
            int sampleRate
    );
    private static native void nativeResetOnlineStream(long recognizerPointer, long streamPointer);
    private static native void nativeResetPhoneticSession(long sessionPointer);
    private static native void nativeResetPhoneticMatcherGroup(long matcherGroupPointer);
    private static native void nativeResetPhoneticSessions(long[] sessionPointers);
    private static native MatchResult[] nativeSyncPhoneticMatcherGroup(
            long recognizerPointer,
            long streamPointer,
            float threshold,
            long matcherGroupPointer,
            float[] pcm,
            int sampleCount,
            String[] prefixTokens,
            float[] prefixTimestamps,
            int sampleRate
    );
    private static native MatchResult[] nativeSyncPhoneticMatcherGroupWithRecorder(
            long recognizerPointer,
            long streamPointer,
            float threshold,
            long matcherGroupPointer,
            long recorderPointer,
            int sampleRate
    );
    private static native MatchResult[] nativeSyncPhoneticBestSession(
            long recorderPointer,
            long sessionPointer,
            float threshold,
            long[] matcherGroupPointers,
            float[] pcm,
            int sampleCount,
            String[] unused,
            float[] durations,
            int limit,
            int sampleRate
    );
    private static native void nativeReleasePhoneticSession(long sessionPointer);
    private static native boolean nativeDetectVoiceActivity(long detectorPointer, float[] pcm, int sampleCount);
    private static native int nativeEnhanceSpeechSamples(
            long denoiserPointer,
            float[] pcm,
            int sampleCount,
            int sampleRate,
            float[] enhanced
    );
    private static native int nativeFlushOnlineSpeechDenoiser(long denoiserPointer, float[] remainder);
    private static native void nativeReleaseOnlineRecognizer(long recognizerPointer);
    private static native void nativeResetOnlineSpeechDenoiser(long denoiserPointer);
    private static native void nativeResetVoiceActivityDetector(long detectorPointer);
    private static native void nativeReleaseOnlineSpeechDenoiser(long denoiserPointer);
    private static native void nativeReleaseSpotter(long spotterPointer);
    private static native void nativeReleasePhoneticMatcherGroup(long matcherGroupPointer);
    private static native void nativeReleaseStream(long streamPointer);
    private static native void nativeReleaseVoiceActivityDetector(long detectorPointer);
    private static native long nativeCreateOnlineSpeechDenoiser(
            String modelPath,
            int sampleRate,
            int numThreads,
            String provider
    );
    private static native long nativeCreateSpotter(
            String encoderPath,
            String decoderPath,
            String joinerPath,
            String tokensPath,
            String keywordsFile,
            int sampleRate,
            int featureDim,
            int numThreads,
            float keywordsScore,
            float keywordsThreshold,
            int maxActivePaths
    );
    private static native long nativeCreateStream(long spotterPointer, String hotwords);
    private static native long nativeCreateVoiceActivityDetector(
            String modelPath,
            int sampleRate,
            int numThreads,
            float threshold,
            float minSilenceDuration,
            float minSpeechDuration,
            float maxSpeechDuration,
            int windowSize
    );

    /**
     * Result of one processOnlineSamples call; the constructor replaces a null text with "" and
     * null tokens with an empty array, so the getters never return null.
     */
    public static final class OnlineResult {
        private final boolean endpoint;
        private final String[] tokens;
        private final String text;

        public OnlineResult(
                String text,
                String[] tokens,
                boolean endpoint
        ) {
            this.text = text == null ? "" : text;
            // The given array is stored as is, not copied, and getTokens hands out that same
            // array.
            this.tokens = tokens == null ? new String[0] : tokens;
            this.endpoint = endpoint;
        }

        public boolean isEndpoint() {
            return endpoint;
        }

        public String[] getTokens() {
            return tokens;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Returned by startPhoneticAudioRecorder, which throws instead of returning an instance whose
     * started flag is false.
     */
    public static final class RecorderInfo {
        private final boolean started;
        private final int sampleRate;
        private final int framesPerBurst;
        private final boolean exclusive;
        private final boolean lowLatency;
        private final String fallbackReason;

        public RecorderInfo(
                boolean started,
                int sampleRate,
                int framesPerBurst,
                boolean exclusive,
                boolean lowLatency,
                String fallbackReason
        ) {
            this.started = started;
            this.sampleRate = sampleRate;
            this.framesPerBurst = framesPerBurst;
            this.exclusive = exclusive;
            this.lowLatency = lowLatency;
            // A null reason is stored as "", so getFallbackReason never returns null.
            this.fallbackReason = fallbackReason == null ? "" : fallbackReason;
        }

        public boolean isStarted() {
            return started;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getFramesPerBurst() {
            return framesPerBurst;
        }

        public boolean isExclusive() {
            return exclusive;
        }

        public boolean isLowLatency() {
            return lowLatency;
        }

        public String getFallbackReason() {
            return fallbackReason;
        }
    }

    /**
     * One entry of a phonetic sync result. Every constructor replaces a null text, keyword or
     * token array with an empty value and aligns the timestamps so that there is exactly one per
     * token.
     */
    public static final class MatchResult {
        private final boolean endpoint;
        private final String[] tokens;
        private final float[] tokenTimestamps;
        private final String text;
        private final boolean matched;
        private final int index;
        private final int endIndex;
        private final boolean vadStarted;
        private final float score;
        private final float timestampSeconds;
        private final String keyword;
        private final String metadataJson;
        /**
         * Stays -1 when one of the constructors without timing fields is used; generation and
         * producedNanos then stay 0.
         */
        private long timestampMillis = -1L;
        private long generation;
        private long producedNanos;

        /**
         * Shortest form: keyword becomes "" and vadStarted false.
         */
        public MatchResult(
                String text,
                String[] tokens,
                float[] tokenTimestamps,
                boolean endpoint,
                int index,
                int endIndex,
                float score,
                float timestampSeconds,
                boolean matched
        ) {
            this(
                    text,
                    tokens,
                    tokenTimestamps,
                    endpoint,
                    index,
                    endIndex,
                    score,
                    timestampSeconds,
                    matched,
                    "",
                    false
            );
        }

        /**
         * Same as the constructor above but keeps the given keyword; vadStarted is false.
         */
        public MatchResult(
                String text,
                String[] tokens,
                float[] tokenTimestamps,
                boolean endpoint,
                int index,
                int endIndex,
                float score,
                float timestampSeconds,
                boolean matched,
                String keyword
        ) {
            this(
                    text,
                    tokens,
                    tokenTimestamps,
                    endpoint,
                    index,
                    endIndex,
                    score,
                    timestampSeconds,
                    matched,
                    keyword,
                    false
            );
        }

        /**
         * Metadata is set to "", and the timing fields keep their defaults of -1, 0 and 0.
         */
        public MatchResult(
                String text,
                String[] tokens,
                float[] tokenTimestamps,
                boolean endpoint,
                int index,
                int endIndex,
                float score,
                float timestampSeconds,
                boolean matched,
                String keyword,
                boolean vadStarted
        ) {
            this.text = text == null ? "" : text;
            this.tokens = tokens == null ? new String[0] : tokens;
            // Alignment runs after the tokens are normalized, so a null token array yields an
            // empty timestamp array.
            this.tokenTimestamps = alignTokenTimestamps(tokenTimestamps, this.tokens.length);
            this.endpoint = endpoint;
            this.index = index;
            this.endIndex = endIndex;
            this.score = score;
            this.timestampSeconds = timestampSeconds;
            this.matched = matched;
            this.keyword = keyword == null ? "" : keyword;
            this.metadataJson = "";
            this.vadStarted = vadStarted;
        }

        /**
         * Adds the timing fields, but the metadata is still "".
         */
        public MatchResult(
                String text,
                String[] tokens,
                float[] tokenTimestamps,
                boolean endpoint,
                int index,
                int endIndex,
                float score,
                float timestampSeconds,
                boolean matched,
                String keyword,
                boolean vadStarted,
                long timestampMillis,
                long generation,
                long producedNanos
        ) {
            this.text = text == null ? "" : text;
            this.tokens = tokens == null ? new String[0] : tokens;
            this.tokenTimestamps = alignTokenTimestamps(tokenTimestamps, this.tokens.length);
            this.endpoint = endpoint;
            this.index = index;
            this.endIndex = endIndex;
            this.score = score;
            this.timestampSeconds = timestampSeconds;
            this.matched = matched;
            this.keyword = keyword == null ? "" : keyword;
            this.metadataJson = "";
            this.vadStarted = vadStarted;
            this.timestampMillis = timestampMillis;
            this.generation = generation;
            this.producedNanos = producedNanos;
        }

        /**
         * The only constructor that stores metadata; a null metadataJson becomes "".
         */
        public MatchResult(
                String text,
                String[] tokens,
                float[] tokenTimestamps,
                boolean endpoint,
                int index,
                int endIndex,
                float score,
                float timestampSeconds,
                boolean matched,
                String keyword,
                boolean vadStarted,
                long timestampMillis,
                long generation,
                long producedNanos,
                String metadataJson
        ) {
            this.text = text == null ? "" : text;
            this.tokens = tokens == null ? new String[0] : tokens;
            this.tokenTimestamps = alignTokenTimestamps(tokenTimestamps, this.tokens.length);
            this.endpoint = endpoint;
            this.index = index;
            this.endIndex = endIndex;
            this.score = score;
            this.timestampSeconds = timestampSeconds;
            this.matched = matched;
            this.keyword = keyword == null ? "" : keyword;
            this.metadataJson = metadataJson == null ? "" : metadataJson;
            this.vadStarted = vadStarted;
            this.timestampMillis = timestampMillis;
            this.generation = generation;
            this.producedNanos = producedNanos;
        }

        public boolean isEndpoint() {
            return endpoint;
        }

        /**
         * Returns the stored array, which may be the same array the constructor received.
         */
        public String[] getTokens() {
            return tokens;
        }

        /**
         * Has the same length as getTokens; a value of -1 marks a token for which no timestamp was
         * supplied.
         */
        public float[] getTokenTimestamps() {
            return tokenTimestamps;
        }

        public String getText() {
            return text;
        }

        public boolean isMatched() {
            return matched;
        }

        public int getIndex() {
            return index;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public boolean isVadStarted() {
            return vadStarted;
        }

        public String getKeyword() {
            return keyword;
        }

        public float getScore() {
            return score;
        }

        public float getTimestampSeconds() {
            return timestampSeconds;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public long getGeneration() {
            return generation;
        }

        public long getProducedNanos() {
            return producedNanos;
        }

        public String getMetadataJson() {
            return metadataJson;
        }

        /**
         * Returns the input array unchanged when its length already equals the token count.
         * Otherwise it builds a new array of tokenCount entries set to -1 and copies the
         * overlapping prefix: three tokens with [0.1, 0.4] give [0.1, 0.4, -1], two tokens with
         * [0.1, 0.4, 0.9] give [0.1, 0.4], and a null input gives all -1.
         */
        private static float[] alignTokenTimestamps(float[] timestamps, int tokenCount) {
            if (timestamps != null && timestamps.length == tokenCount) {
                return timestamps;
            }
            float[] normalized = missingTimestamps(tokenCount);
            if (timestamps != null) {
                System.arraycopy(timestamps, 0, normalized, 0, Math.min(timestamps.length, normalized.length));
            }
            return normalized;
        }

        private static float[] missingTimestamps(int tokenCount) {
            // Math.max keeps a negative count from throwing NegativeArraySizeException; the
            // constructors pass tokens.length, which is never negative.
            float[] timestamps = new float[Math.max(0, tokenCount)];
            Arrays.fill(timestamps, -1.0f);
            return timestamps;
        }

        /**
         * Placeholder with no tokens, matched false, index and endIndex -1, score 0 and
         * timestampSeconds -1, used when a sync has nothing to report.
         */
        static MatchResult empty() {
            return new MatchResult("", new String[0], new float[0], false, -1, -1, 0.0f, -1.0f, false);
        }
    }

    /**
     * A fresh array and placeholder are built on each call, so callers never share an instance.
     */
    private static MatchResult[] emptyMatchResults() {
        return new MatchResult[] { MatchResult.empty() };
    }
}
