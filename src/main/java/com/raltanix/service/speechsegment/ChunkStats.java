/*
 * Collects per-chunk processing times and reports when a chunk exceeds 32 ms and when a 100-chunk
 * window completes. recordChunk updates the counters and returns an immutable ChunkReport. Its
 * flags tell the caller whether to log the slow-chunk line or the throughput line.
 */
package com.raltanix.service.speechsegment;

import java.util.Locale;

final class ChunkStats {
    /**
     * Snapshot of one chunk's timings; chunkIndex holds the slow-chunk sequence number, or 0 for a
     * chunk that wasn't slow.
     */
    static final class ChunkReport {
        private final double totalMs;
        private final double vadMs;
        private final double gtcrnMs;
        private final double asrMs;
        private final double matcherMs;
        private final boolean active;
        private final int chunkIndex;
        private final boolean logDue;
        private final boolean windowFull;
        private final double windowAverageMs;

        ChunkReport(
                double totalMs,
                double vadMs,
                double gtcrnMs,
                double asrMs,
                double matcherMs,
                boolean active,
                int chunkIndex,
                boolean logDue,
                boolean windowFull,
                double windowAverageMs
        ) {
            this.totalMs = totalMs;
            this.vadMs = vadMs;
            this.gtcrnMs = gtcrnMs;
            this.asrMs = asrMs;
            this.matcherMs = matcherMs;
            this.active = active;
            this.chunkIndex = chunkIndex;
            this.logDue = logDue;
            this.windowFull = windowFull;
            this.windowAverageMs = windowAverageMs;
        }

        String describeSlowChunk() {
            return String.format(
                    Locale.US,
                    "slow audio chunk=%d total=%.1fms vad=%.1fms gtcrn=%.1fms "
                            + "asr=%.1fms matcher=%.1fms active=%d",
                    chunkIndex,
                    totalMs,
                    vadMs,
                    gtcrnMs,
                    asrMs,
                    matcherMs,
                    active ? 1 : 0
            );
        }

        /**
         * The text fixes chunks=100 and target=32.0ms to match the constants in recordChunk, so
         * changing either there needs a change here.
         */
        String describeThroughput() {
            return String.format(
                    Locale.US,
                    "audio throughput chunks=100 average=%.1fms target=32.0ms",
                    windowAverageMs
            );
        }

        boolean isLogDue() {
            return logDue;
        }

        boolean isWindowFull() {
            return windowFull;
        }
    }

    private int chunksInWindow;
    private int slowChunkCount;
    private double windowTotalMs;

    ChunkReport recordChunk(
            double totalMs,
            double vadMs,
            double gtcrnMs,
            double asrMs,
            double matcherMs,
            boolean active
    ) {
        chunksInWindow++;
        windowTotalMs += totalMs;
        // Every 100th call closes the window: its average is reported and the running sums
        // restart, so averageMs is 0 on the other 99 calls.
        boolean windowFull = chunksInWindow == 100;
        double averageMs = windowFull ? windowTotalMs / chunksInWindow : 0.0;
        if (windowFull) {
            chunksInWindow = 0;
            windowTotalMs = 0.0;
        }

        // slowChunkCount counts every slow chunk since construction and is never reset; fast
        // chunks get sequence 0 but don't restart the count.
        int slowSequence = totalMs > 32.0 ? ++slowChunkCount : 0;
        // True when the sequence is a power of two, so slow chunks numbered 1, 2, 4, 8, 16 and so
        // on are logged; for 6, the test 5 & 6 gives 4, not 0.
        boolean logDue = slowSequence > 0 && ((slowSequence - 1) & slowSequence) == 0;
        return new ChunkReport(
                totalMs,
                vadMs,
                gtcrnMs,
                asrMs,
                matcherMs,
                active,
                slowSequence,
                logDue,
                windowFull,
                averageMs
        );
    }
}
