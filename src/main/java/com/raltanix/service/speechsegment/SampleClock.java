/*
 * Maps each audio chunk to the wall-clock millisecond when its first sample was captured. When a
 * position and nano timestamps are given, it uses them; otherwise it subtracts the chunk's
 * duration from the fallback time.
 */
package com.raltanix.service.speechsegment;

final class SampleClock {
    private final int sampleRate;
    private long totalSamples;
    private long basePosition = Long.MIN_VALUE;
    private long lastPositionMs = Long.MIN_VALUE;

    SampleClock(int sampleRate) {
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sampleRate must be positive");
        }
        this.sampleRate = sampleRate;
    }

    private long startMs(long endMs, int sampleCount) {
        return (endMs - Math.round(sampleCount * 1000.0 / sampleRate));
    }

    long mapTimestamp(
            int sampleCount,
            long audioPositionMs,
            long audioNanoTime,
            long wallNanoTime,
            long fallbackWallMs
    ) {
        // totalSamples counts every chunk, fallback ones included, so streamStart is the stream
        // offset of this chunk's first sample.
        int safeCount = Math.max(0, sampleCount);
        long streamStart = totalSamples;
        totalSamples += safeCount;
        if (audioPositionMs < 0L || audioNanoTime < 0L || wallNanoTime < 0L) {
            return startMs(fallbackWallMs, safeCount);
        }
        // The position is counted in samples from here on, like the stream.
        long audioPosition = Math.round(audioPositionMs * sampleRate / 1000.0);
        // Re-anchor on the first call or when the reported position goes backwards
        if (basePosition == Long.MIN_VALUE
                || lastPositionMs != Long.MIN_VALUE
                && audioPositionMs < lastPositionMs) {
            basePosition = audioPosition - totalSamples;
        }
        lastPositionMs = audioPositionMs;
        // Right after anchoring, inputOffset is streamStart - totalSamples, the chunk length
        // negated: at 16000 Hz a 320-sample chunk puts audioAtNano 20 ms before audioNanoTime.
        long inputOffset = basePosition + streamStart - audioPosition;
        long audioAtNano = audioNanoTime + Math.round(inputOffset * 1_000_000_000.0 / sampleRate);
        // The result is the fallback time shifted by how far that instant lies from wallNanoTime.
        return fallbackWallMs + Math.round((audioAtNano - wallNanoTime) / 1_000_000.0);
    }
}
