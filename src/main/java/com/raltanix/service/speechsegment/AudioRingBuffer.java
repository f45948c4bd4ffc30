/*
 * Keeps the most recent audio samples in a fixed-size circular array, dropping the oldest when
 * full, and tracks the timestamp of the oldest sample held. read copies everything out in time
 * order and empties the buffer, leaving that timestamp in readTimestamp for the caller.
 */
package com.raltanix.service.speechsegment;

final class AudioRingBuffer {
    private final float[] samples;
    private final int sampleRate;
    private int writePos;
    private int count;
    /**
     * Time of the oldest sample held, or -1 when unknown or empty; it moves forward as overwriting
     * drops samples.
     */
    private long pendingTimestamp = -1L;
    private long readTimestamp = -1L;

    AudioRingBuffer(int capacity, int sampleRate) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sampleRate must be positive");
        }
        samples = new float[capacity];
        this.sampleRate = sampleRate;
    }

    /**
     * Converts skipped samples to milliseconds, so at 16000 Hz, 320 samples add 20 ms; an unknown
     * (negative) timestamp stays -1.
     */
    private long advanceTimestamp(long timestampMillis, int samplesAdvanced) {
        if (timestampMillis < 0L) return -1L;
        long durationMillis = Math.round(samplesAdvanced * 1000.0 / sampleRate);
        return timestampMillis + durationMillis;
    }

    void write(float[] input, int sampleCount, long timestampMillis) {
        if (input == null || sampleCount <= 0) return;
        int writeCount = Math.min(input.length, sampleCount);
        if (writeCount <= 0) return;
        // An input at least as long as the buffer replaces everything: only its last capacity
        // samples are kept, so the timestamp moves forward by the number skipped; 1000 samples
        // into capacity 800 skip 200.
        if (writeCount >= samples.length) {
            System.arraycopy(input, writeCount - samples.length, samples, 0, samples.length);
            count = samples.length;
            writePos = 0;
            pendingTimestamp = advanceTimestamp(timestampMillis, writeCount - samples.length);
            return;
        }
        if (count == 0) {
            pendingTimestamp = timestampMillis;
        } else if (count + writeCount > samples.length) {
            pendingTimestamp = advanceTimestamp(pendingTimestamp, count + writeCount - samples.length);
        }
        int firstPart = Math.min(writeCount, samples.length - writePos);
        System.arraycopy(input, 0, samples, writePos, firstPart);
        int secondPart = writeCount - firstPart;
        if (secondPart > 0) {
            System.arraycopy(input, firstPart, samples, 0, secondPart);
        }
        writePos = (writePos + writeCount) % samples.length;
        count = Math.min(samples.length, count + writeCount);
    }

    void reset() {
        count = 0;
        writePos = 0;
        pendingTimestamp = -1L;
    }

    /**
     * Returns 0 without copying when output can't hold every buffered sample; a partial read is
     * never done.
     */
    int read(float[] output) {
        if (output == null || output.length < count) return 0;
        if (count == 0) return 0;
        int startPos = (writePos - count + samples.length) % samples.length;
        int firstPart = Math.min(count, samples.length - startPos);
        System.arraycopy(samples, startPos, output, 0, firstPart);
        int secondPart = count - firstPart;
        if (secondPart > 0) {
            System.arraycopy(samples, 0, output, firstPart, secondPart);
        }
        int copied = count;
        readTimestamp = pendingTimestamp;
        reset();
        return copied;
    }

    long getReadTimestamp() {
        return readTimestamp;
    }
}
