/*
 * Turns per-frame VAD decisions into a one-shot speech start. started is true only on the first
 * change from silence to speech after reset or clearState. speaking stays true from then until one
 * of those two is called.
 */
package com.raltanix.service.speechsegment;

final class SpeechGate {
    static final class GateResult {
        private final boolean speech;
        private final boolean started;

        GateResult(boolean speech, boolean started) {
            this.speech = speech;
            this.started = started;
        }

        boolean isSpeech() {
            return speech;
        }

        boolean isStarted() {
            return started;
        }
    }

    private boolean armed = true;
    private boolean previousSpeech;
    private boolean speaking;

    void reset() {
        armed = true;
        previousSpeech = false;
        speaking = false;
    }

    boolean isSpeaking() {
        return speaking;
    }

    GateResult update(boolean vadDetectedSpeech) {
        // previousSpeech starts false, so speech on the very first update counts as a start; later
        // rising edges are ignored while the gate is not armed.
        boolean started = armed && vadDetectedSpeech && !previousSpeech;
        if (started) {
            armed = false;
            speaking = true;
        }
        previousSpeech = vadDetectedSpeech;
        return new GateResult(vadDetectedSpeech, started);
    }

    void clearState() {
        armed = true;
        previousSpeech = false;
        speaking = false;
    }
}
