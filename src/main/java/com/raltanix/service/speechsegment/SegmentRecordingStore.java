/*
 * Exports one recording round to a "current" folder under the root. begin clears the folder and
 * writes round.json, then each snapshot call saves every sealed segment not yet written as a WAV
 * file and rewrites segments.json from the source's JSON. Each file is written to a temporary file
 * and then renamed. Failures are logged through ExportLog and never thrown, and begin must succeed
 * before snapshot writes anything.
 */
package com.raltanix.service.speechsegment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SegmentRecordingStore {
    private final File directory;
    /**
     * Segment indexes already saved this round; a segment whose write failed is absent and is
     * retried on the next snapshot.
     */
    private final Set<Integer> writtenSegments = new HashSet<>();
    private final ExportSource source;
    private final ExportLog log;
    private long round;
    private boolean ready;

    interface ExportLog { void log(String message); }
    interface ExportSource {
        long getRoundId();
        String getSnapshotJson();
        ByteBuffer segmentBytes(int segmentIndex);
    }

    private interface ChannelWriter {
        void write(FileChannel channel) throws IOException;
    }

    SegmentRecordingStore(File root, ExportSource source, ExportLog log) {
        directory = new File(root, "current");
        this.source = source;
        this.log = log;
    }

    /**
     * Returns null when disabled, so callers must check for null before use.
     */
    static SegmentRecordingStore create(boolean enabled, File root, ExportSource source, ExportLog log) {
        return enabled ? new SegmentRecordingStore(root, source, log) : null;
    }

    void begin(long roundId, int keywordsId, boolean recordingEnabled) {
        // ready and the saved-segment set are reset first, so a failed begin leaves snapshot doing
        // nothing for this round.
        ready = false;
        round = roundId;
        writtenSegments.clear();
        try {
            // The old folder is removed even when recording is off, so turning recording off
            // leaves no files from an earlier round.
            deleteRecursively(directory);
            if (!recordingEnabled) {
                return;
            }

            // mkdirs returns false when the folder already exists, hence the isDirectory check
            // before treating it as an error.
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Cannot create " + directory);
            }

            com.google.gson.JsonObject roundInfo = new com.google.gson.JsonObject();
            roundInfo.addProperty("roundId", this.round);
            roundInfo.addProperty("keywordsId", keywordsId);
            roundInfo.addProperty("recordingEnabled", Boolean.TRUE);
            roundInfo.addProperty("sampleRate", 16000);
            roundInfo.addProperty("channels", 1);
            roundInfo.addProperty("bitsPerSample", 16);
            // Seconds since the epoch as a fraction, so 1500 ms becomes 1.5.
            roundInfo.addProperty("createdAt", System.currentTimeMillis() / 1000.0);
            writeText("round.json", roundInfo.toString());
            ready = true;
            log.log("debug_export_ready round=" + this.round + " path=" + directory.getAbsolutePath());
        } catch (IOException | RuntimeException error) {
            logError("begin", error);
        }
    }

    void snapshot(long wantedRound) {
        // Skips unless begin succeeded and both the caller's round and the source's current round
        // equal the one begun.
        if (!ready || wantedRound != round || source.getRoundId() != round) {
            return;
        }

        try {
            String snapshot = source.getSnapshotJson();
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(snapshot).getAsJsonObject();
            // The parsed JSON must name the same round as well; otherwise nothing is written.
            if (root.get("roundId").getAsLong() != round) {
                return;
            }

            for (com.google.gson.JsonElement item : root.getAsJsonArray("segments")) {
                com.google.gson.JsonObject segment = item.getAsJsonObject();
                int index = segment.get("segmentIndex").getAsInt();
                if (!"sealed".equals(segment.get("state").getAsString()) || writtenSegments.contains(index)) {
                    continue;
                }

                ByteBuffer bytes = source.segmentBytes(index);
                if (bytes == null || !bytes.hasRemaining()) {
                    continue;
                }

                // A read-only view has its own position, so writing it doesn't move the source
                // buffer's position; payloadBytes is taken before the write drains the view.
                ByteBuffer payload = bytes.asReadOnlyBuffer();
                int payloadBytes = payload.remaining();
                // Index 7 becomes segment-007.wav; indexes above 999 simply get more digits.
                String name = String.format(Locale.ROOT, "segment-%03d.wav", index);
                writeFile(name, channel -> writeWav(payloadBytes, payload, channel));
                writtenSegments.add(index);
                log.log("debug_export_saved round=" + round
                        + " segment=" + index
                        + " bytes=" + (payloadBytes + 44)
                        + " path=" + new File(directory, name).getAbsolutePath());
            }

            // segments.json is written after the WAV files and only when none of them failed,
            // because an exception skips this line.
            writeText("segments.json", snapshot);
        } catch (IOException | RuntimeException error) {
            logError("snapshot", error);
        }
    }

    private void writeFile(String name, ChannelWriter writer) throws IOException {
        File target = new File(directory, name);
        File partial = new File(directory, name + ".tmp");
        try {
            // The data is written and forced to storage before the rename, so the target name is
            // only given after the whole file is down.
            try (FileOutputStream output = new FileOutputStream(partial)) {
                writer.write(output.getChannel());
                output.getChannel().force(false);
            }

            if (!partial.renameTo(target)) {
                throw new IOException("Cannot replace " + target);
            }
        } finally {
            // Removes the temporary file if the writer threw or the rename failed.
            if (partial.exists()) {
                partial.delete();
            }
        }
    }

    private static void writeWav(int payloadBytes, ByteBuffer payload, FileChannel channel)
            throws IOException {
        writeFully(channel, wavHeader(payloadBytes));
        writeFully(channel, payload);
    }

    private static void writeBody(ByteBuffer buffer, FileChannel channel) throws IOException {
        writeFully(channel, buffer);
    }

    private static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // A write that moves no bytes is treated as a failure instead of looping forever.
            if (channel.write(buffer) <= 0) {
                throw new IOException("Short file write");
            }
        }
    }

    private void writeText(String name, String value) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8));
        writeFile(name, channel -> writeBody(bytes, channel));
    }

    private void logError(String stage, Exception error) {
        log.log("debug_export_error stage=" + stage
                + " round=" + round
                + " path=" + directory.getAbsolutePath()
                + " error=" + error);
    }

    // 44-byte PCM WAV header: 16 kHz, mono, 16-bit
    private static ByteBuffer wavHeader(int payloadBytes) {
        // The RIFF size is 36 plus the payload and the data size is the payload. The byte rate of
        // 32000 is 16000 samples × 1 channel × 2 bytes, and the block align is 2. For 32000
        // payload bytes the RIFF field is 32036 and the file is 32044 bytes.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[] {'R', 'I', 'F', 'F'})
                .putInt(36 + payloadBytes)
                .put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '})
                .putInt(16)
                .putShort((short) 1)
                .putShort((short) 1)
                .putInt(16000)
                .putInt(32000)
                .putShort((short) 2)
                .putShort((short) 16)
                .put(new byte[] {'d', 'a', 't', 'a'})
                .putInt(payloadBytes);
        ((Buffer) header).flip();
        // After the flip, position is 0 and limit is 44, so writeFully sends all 44 header bytes.
        return header;
    }

    private static void deleteRecursively(File item) throws IOException {
        if (!item.exists()) {
            return;
        }

        // Children are deleted first because a directory can only be removed once empty; any item
        // that can't be listed or deleted aborts with an IOException.
        if (item.isDirectory()) {
            File[] children = item.listFiles();
            if (children == null) {
                throw new IOException("Cannot list " + item);
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }

        if (!item.delete()) {
            throw new IOException("Cannot delete " + item);
        }
    }
}
