/*
 * Chooses VAD settings, with enabled always true. Relaxed mode is used in non-debug builds or when
 * the legacy flag is set, and takes the engine's threshold and minimum speech duration; otherwise
 * 0.35 and 0.096 apply.
 */
package com.raltanix.service.speechsegment;

import com.raltanix.sherpaonnx.capi.SherpaKwsEngine;

final class VadConfig {
    final boolean enabled;
    final boolean relaxed;
    final float vadThreshold;
    final float minSpeechDuration;

    private VadConfig(boolean enabled, boolean relaxed) {
        this.enabled = enabled;
        this.relaxed = relaxed;
        vadThreshold = relaxed ? SherpaKwsEngine.VAD_THRESHOLD : 0.35f;
        minSpeechDuration = relaxed ? SherpaKwsEngine.VAD_MIN_SPEECH_DURATION : 0.096f;
    }

    static VadConfig create(boolean debugBuild, boolean gtcrnRequested, boolean legacyVad) {
        boolean relaxed = !debugBuild || legacyVad;
        return new VadConfig(true, relaxed);
    }
}
