/*
 * Queue of pushed audio chunks, each with its start time, length and how much of it has been
 * consumed, kept in parallel circular arrays. consume takes samples from the front across chunk
 * boundaries. It returns the timestamp of the first sample taken.
 */
package com.raltanix.service.speechsegment;

final class SegmentTracker {
    private final int sampleRate;
    private long[] timestamps;
    private int[] lengths;
    private int[] consumed;
    private int head;
    private int size;

    SegmentTracker(int sampleRate) {
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sampleRate must be positive");
        }
        timestamps = new long[32];
        lengths = new int[32];
        consumed = new int[32];
        this.sampleRate = sampleRate;
    }

    /**
     * Growth copies entries in queue order into the new arrays and resets head to 0, since the old
     * wrap-around position means nothing at the new capacity.
     */
    private void ensureCapacity(int requiredSize) {
        if (requiredSize <= lengths.length) {
            return;
        }
        int capacity = lengths.length;
        while (capacity < requiredSize) {
            capacity *= 2;
        }
        long[] nextTimestamps = new long[capacity];
        int[] nextLengths = new int[capacity];
        int[] nextConsumed = new int[capacity];
        for (int index = 0; index < size; index++) {
            int sourceIndex = (head + index) % lengths.length;
            nextTimestamps[index] = timestamps[sourceIndex];
            nextLengths[index] = lengths[sourceIndex];
            nextConsumed[index] = consumed[sourceIndex];
        }
        timestamps = nextTimestamps;
        lengths = nextLengths;
        consumed = nextConsumed;
        head = 0;
    }

    /**
     * Gives the time of a sample inside a chunk, so offset 80 at 16000 Hz adds 5 ms; a chunk
     * pushed with a negative time yields -1.
     */
    private long timestampAt(int slot, int offsetSamples) {
        long timestamp = timestamps[slot];
        if (timestamp < 0L) return -1L;
        return timestamp + Math.round(offsetSamples * 1000.0 / sampleRate);
    }

    void push(int sampleCount, long timestampMillis) {
        if (sampleCount <= 0) return;
        ensureCapacity(size + 1);
        int slot = (head + size) % lengths.length;
        timestamps[slot] = timestampMillis;
        lengths[slot] = sampleCount;
        consumed[slot] = 0;
        size++;
    }

    void clear() {
        head = 0;
        size = 0;
    }

    long consume(int requestedSamples) {
        long startMs = -1L;
        if (requestedSamples <= 0 || size == 0) {
            return startMs;
        }
        int remaining = requestedSamples;
        // The start time comes from the front chunk before any sample is taken. With push(320,
        // 1000) and push(320, 1020), consume(400) returns 1000 and leaves 80 consumed in the
        // second chunk. A following consume(100) then returns 1025.
        startMs = timestampAt(head, consumed[head]);
        // A request beyond what is queued stops when the queue empties, and the excess is dropped.
        while (remaining > 0 && size > 0) {
            int available = lengths[head] - consumed[head];
            int used = Math.min(remaining, available);
            consumed[head] += used;
            remaining -= used;
            if (consumed[head] == lengths[head]) {
                head = (head + 1) % lengths.length;
                size--;
            }
        }
        return startMs;
    }
}
