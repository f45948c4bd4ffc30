/*
 * Accumulates samples in pieces of any length and hands them out in fixed-size frames from the
 * front, growing its array as needed. drain returns the leftover tail padded with zeros.
 */
package com.raltanix.service.speechsegment;

final class FrameBuffer {
    private final int frameSize;
    private float[] buffer;
    private int count;

    FrameBuffer(int frameSize) {
        if (frameSize <= 0) {
            throw new IllegalArgumentException("frameSize must be positive");
        }
        this.frameSize = frameSize;
        buffer = new float[frameSize * 2];
    }

    /**
     * Doubles from the current length until the need is met, so 1024 growing to hold 3000 becomes
     * 4096; only the count live samples are copied.
     */
    private void ensureCapacity(int requiredCapacity) {
        if (requiredCapacity <= buffer.length) {
            return;
        }
        int capacity = buffer.length;
        while (capacity < requiredCapacity) {
            capacity *= 2;
        }
        float[] expanded = new float[capacity];
        System.arraycopy(buffer, 0, expanded, 0, count);
        buffer = expanded;
    }

    void append(float[] input, int sampleCount) {
        if (input == null || sampleCount <= 0) return;
        int copyCount = Math.min(input.length, sampleCount);
        if (copyCount <= 0) return;
        ensureCapacity(count + copyCount);
        System.arraycopy(input, 0, buffer, count, copyCount);
        count += copyCount;
    }

    void clear() {
        count = 0;
    }

    boolean readFrame(float[] output) {
        if (output == null || output.length < frameSize || count < frameSize) {
            return false;
        }
        // After a frame is copied out, the remaining samples are shifted to the start, so the next
        // frame always begins at index 0.
        System.arraycopy(buffer, 0, output, 0, frameSize);
        int remaining = count - frameSize;
        if (remaining > 0) {
            System.arraycopy(buffer, frameSize, buffer, 0, remaining);
        }
        count = remaining;
        return true;
    }

    boolean drain(float[] output) {
        if (output == null || output.length < frameSize || count == 0) {
            return false;
        }
        // Positions from count up to frameSize are set to zero, so the output holds a full frame;
        // for frameSize 512 with 100 buffered, 412 zeros follow.
        System.arraycopy(buffer, 0, output, 0, count);
        for (int index = count; index < frameSize; index++) {
            output[index] = 0.0f;
        }
        count = 0;
        return true;
    }
}
