/*
 * Checks the speech-segment rules through static helpers and small objects: keyword-line parsing
 * and name selection, the sample clock's mapping to milliseconds, keyword file naming, the
 * recording store's per-round export, and the spotter's lifecycle. Each test builds its own
 * inputs, and the store and spotter tests write into a per-test temporary folder. The spotter test
 * passes the path of a wav file through a system property; a text file of the same base name
 * beside it holds one line of two numbers and a label.
 */
package com.raltanix.service.speechsegment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechSegmentRulesTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so files
     * written by one test are not seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keywordLinesNeedTokensAndLabelAndNamesResolveAllOrNothing() {
        // Only three of the seven lines count. The comment, the blank line, the line without '@'
        // and the line with no tokens before '@' are dropped, while the repeated token text with a
        // different label stays as its own entry.
        KeywordMatcher.ParsedKeywords parsed = KeywordMatcher.parseKeywordLines(Arrays.asList(
                "# comment", "", "n ǐ h ǎo @你好", "no label", " @empty", "x iè @谢谢", "n ǐ h ǎo @您好"));
        // The text joins each kept entry's token part with '/', in input order and without labels.
        assertEquals("n ǐ h ǎo/x iè/n ǐ h ǎo", parsed.getText());
        assertEquals(3, parsed.getEntries().size());
        // Entry 1 is the second kept line, and its expected tokens show the syllable 'iè' split
        // into 'i' and 'è'.
        assertEquals(Arrays.asList("x", "i", "è"),
                ((KeywordMatcher.KeywordEntry) parsed.getEntries().get(1)).getTokens());
        // Names are split on commas and trimmed, so two known labels give two entries.
        assertEquals(2, KeywordMatcher.resolveNames(parsed, "谢谢, 你好").size());
        // One unknown label empties the whole result, because resolveNames resolves all names or
        // none.
        assertTrue(KeywordMatcher.resolveNames(parsed, "你好,missing").isEmpty());
        // filterByNames keeps the names it finds and skips unknown ones, leaving one entry here.
        assertEquals(1, KeywordMatcher.filterByNames(parsed, "missing, 谢谢").size());
        // The two labels share one token sequence, and the expected output holds it once, with
        // 'ǎo' written as 'ǎ o'.
        assertEquals("n ǐ h ǎ o", KeywordMatcher.formatMatches(KeywordMatcher.filterByNames(parsed, "你好,您好")));
    }

    /** Two 100 ms chunks at 16 kHz, the second reported 100 ms later in playback: their times are 100 ms apart. */
    @Test
    public void sampleClockReadsThePlaybackPositionInMilliseconds() {
        SampleClock clock = new SampleClock(16000);
        long first = clock.mapTimestamp(1600, 0, 0, 0, 1000);
        long second = clock.mapTimestamp(1600, 100, 100_000_000L, 100_000_000L, 1100);
        // Only the difference is checked, so the clock's absolute origin is not fixed by this
        // test.
        assertEquals(100, second - first);
    }

    @Test
    public void keywordsFileNamesAndIds() {
        // A valid name is 'keywords_' plus exactly seven digits plus '.txt', with no directory
        // part. The next three lines reject six digits, a letter among the digits, and a path
        // prefix.
        assertTrue(KeywordsFileManager.isKeywordFileName("keywords_0101001.txt"));
        assertFalse(KeywordsFileManager.isKeywordFileName("keywords_123.txt"));
        assertFalse(KeywordsFileManager.isKeywordFileName("keywords_00000a1.txt"));
        assertFalse(KeywordsFileManager.isKeywordFileName("dir/keywords_0000001.txt"));
        // Id 0 gives the same file as id 101001.
        assertEquals("keywords_0101001.txt", KeywordSpotter.keywordsFor(0).getFileName());
        assertEquals("keywords_0101001.txt", KeywordSpotter.keywordsFor(101001).getFileName());
        // Ids are zero-padded to seven digits, so 42 becomes 0000042.
        assertEquals("keywords_0000042.txt", KeywordSpotter.keywordsFor(42).getFileName());
        assertThrows(IllegalArgumentException.class, () -> KeywordSpotter.keywordsFor(-1));
    }

    @Test
    public void storeExportsEachSealedSegmentOnceForItsOwnRound() throws Exception {
        List<Integer> reads = new ArrayList<>();
        // The source reports round 5, whose snapshot lists segment 0 as sealed and segment 1 as
        // still recording. Each segmentBytes call is logged, which shows how often and for which
        // segments the store reads bytes.
        SegmentRecordingStore.ExportSource source = new SegmentRecordingStore.ExportSource() {
            @Override
            public long getRoundId() {
                return 5;
            }

            @Override
            public String getSnapshotJson() {
                return "{\"roundId\":5,\"segments\":[{\"segmentIndex\":0,\"state\":\"sealed\"},"
                        + "{\"segmentIndex\":1,\"state\":\"recording\"}]}";
            }

            @Override
            public ByteBuffer segmentBytes(int segmentIndex) {
                reads.add(segmentIndex);
                // Four bytes are two 16-bit samples, so the written wav is a 44-byte header plus 4
                // data bytes, the 48 bytes checked below.
                return ByteBuffer.wrap(new byte[] {1, 0, 2, 0});
            }
        };
        // With the first flag false, create returns null instead of a store, so callers must
        // handle null.
        assertNull(SegmentRecordingStore.create(false, tmp.getRoot(), source, message -> { }));
        SegmentRecordingStore store = SegmentRecordingStore.create(true, tmp.getRoot(), source, message -> { });
        store.begin(5, 101001, true);
        // Round 4 does not match the begun round 5, so nothing is read.
        store.snapshot(4);
        assertTrue(reads.isEmpty());
        // Two snapshots for round 5 read sealed segment 0 only once and never read the recording
        // segment 1.
        store.snapshot(5);
        store.snapshot(5);
        assertEquals(Arrays.asList(0), reads);
        // Segment files take three-digit indices inside a 'current' folder, next to segments.json.
        byte[] wav = Files.readAllBytes(new File(tmp.getRoot(), "current/segment-000.wav").toPath());
        assertEquals(48, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(new File(tmp.getRoot(), "current/segments.json").isFile());
        // Beginning round 6 with the third flag false removes the 'current' folder.
        store.begin(6, 101001, false);
        assertFalse(new File(tmp.getRoot(), "current").exists());
    }

    /** KeywordSpotter's public calls: a two-second chunk is decoded whole. */
    @Test
    public void keywordSpotterDecodesAWholeChunk() throws Exception {
        File wav = tmp.newFile("mic.wav");
        Files.write(tmp.getRoot().toPath().resolve("mic.txt"), "200 1500 谢谢\n".getBytes(StandardCharsets.UTF_8));
        // This is a JVM-wide system property, so it stays set for later tests in the same run.
        System.setProperty("sherpa.stub.wav", wav.getPath());
        KeywordSpotter spotter = new KeywordSpotter(RuntimeEnvironment.getApplication());
        // createStream before initialize throws IllegalStateException, so initialize must come
        // first.
        assertThrows(IllegalStateException.class, spotter::createStream);
        // Id 0 names the same keyword file as keywordsFor(0).
        spotter.initialize(0);
        long stream = spotter.createStream();
        // A 32000-sample buffer at 16000 Hz is two seconds long and yields the label. The same
        // stream then returns an empty string for a one-second chunk.
        assertEquals("谢谢", spotter.decode(stream, new float[32000], 16000));
        assertEquals("", spotter.decode(stream, new float[16000], 16000));
        spotter.releaseStream(stream);
        spotter.release();
        // After release, createStream throws as it did before initialize.
        assertThrows(IllegalStateException.class, spotter::createStream);
    }
}
