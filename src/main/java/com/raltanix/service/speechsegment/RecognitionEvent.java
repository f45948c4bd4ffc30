/*
 * Value object for events from speech segmentation: recognition text, phonetic progress with
 * confidence and pinyin, or a VAD start. The kinds are told apart by the type string each factory
 * sets. Most fields are fixed at construction, while text and the start/end range can be set
 * afterwards through chaining setters.
 */
package com.raltanix.service.speechsegment;

final class RecognitionEvent {
    private final int index;
    /**
     * Starts as "" so getText never returns null, and setText keeps that rule.
     */
    private String text = "";
    private final String phonetic;
    private final String pinyin;
    /**
     * startMs and endMs stay 0 until setRange is called.
     */
    private long startMs;
    private long endMs;
    private final long timestampMs;
    private final String type;
    private final float confidence;
    private final boolean isFinal;

    private RecognitionEvent(
            int index,
            String phonetic,
            long timestampMs,
            String type,
            float confidence,
            String pinyin,
            boolean isFinal) {
        this.index = index;
        this.phonetic = phonetic;
        this.timestampMs = timestampMs;
        this.type = type;
        this.confidence = confidence;
        this.pinyin = pinyin;
        this.isFinal = isFinal;
    }

    /**
     * Recognition events carry empty phonetic and pinyin, zero confidence and isFinal false; only
     * index, timestamp and text vary.
     */
    static RecognitionEvent ofRecognition(int index, long timestampMs, String text) {
        return new RecognitionEvent(
                index,
                "",
                timestampMs,
                "recognition",
                0.0f,
                "",
                false
        ).setText(text);
    }

    static RecognitionEvent ofPhoneticProgress(
            int index,
            String phonetic,
            long timestampMs,
            float confidence,
            String pinyin,
            boolean isFinal) {
        // Null phonetic or pinyin becomes "", so these getters return non-null strings for every
        // kind of event.
        return new RecognitionEvent(
                index,
                phonetic == null ? "" : phonetic,
                timestampMs,
                "phonetic_progress",
                confidence,
                pinyin == null ? "" : pinyin,
                isFinal
        );
    }

    static RecognitionEvent ofVadStart(int index, long timestampMs) {
        // VAD start events hold only an index and a timestamp; every other field keeps its empty
        // or zero value.
        return new RecognitionEvent(
                index,
                "",
                timestampMs,
                "vad_start",
                0.0f,
                "",
                false
        );
    }

    String getType() {
        return type;
    }

    long getStartMs() {
        return startMs;
    }

    String getPhonetic() {
        return phonetic;
    }

    int getIndex() {
        return index;
    }

    String getText() {
        return text;
    }

    String getPinyin() {
        return pinyin;
    }

    long getEndMs() {
        return endMs;
    }

    float getConfidence() {
        return confidence;
    }

    long getTimestampMs() {
        return timestampMs;
    }

    boolean isFinal() {
        return isFinal;
    }

    boolean isRecognition() {
        // Compares against the same literal the recognition factory sets, so both must change
        // together.
        return "recognition".equals(type);
    }

    RecognitionEvent setRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
        return this;
    }

    RecognitionEvent setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }
}
