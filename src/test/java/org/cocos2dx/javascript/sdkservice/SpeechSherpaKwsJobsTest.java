/*
 * Starts the app through the launcher and drives SpeechSherpaKwsBridge with call lines and host
 * steps such as grant, deny, pause and resume. The tests check the JS messages the bridge sends
 * and whether SpeechSherpaRecognitionService is running. Before each start, microphone writes a
 * WAV and a transcript into a temporary folder; await then polls the shared evaluated-JS list,
 * from the jsStart mark onward, for a message holding given fragments. started bundles the
 * permission, optional setup calls and the start of keyword spotting, and stopSpotting stops any
 * service still running after a test. The keyword-update test serves zips from a local HTTP
 * server.
 */
package org.cocos2dx.javascript.sdkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.raltanix.service.speechsegment.SpeechSherpaRecognitionService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import launcher.Launcher;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Keyword spotting through the game's calls on the started app, with a microphone WAV and transcript made here. */
@RunWith(RobolectricTestRunner.class)
public class SpeechSherpaKwsJobsTest {
    /**
     * Prefix of a launcher call line for the bridge; the method name, JNI signature and arguments
     * follow.
     */
    private static final String BRIDGE = "call org/cocos2dx/javascript/sdkservice/SpeechSherpaKwsBridge ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Evaluated JS is one list shared across tests, so its size at construction marks where this
     * test's messages begin; await searches only from there.
     */
    private int jsStart = Cocos2dxJavascriptJavaBridge.evaluated().size();
    private Launcher app;

    /** A tone of that many ms as the microphone, and the transcript lines beside it. */
    private void microphone(int millis, String transcript) throws Exception {
        // Mono 16-bit PCM at 16000 Hz takes 32 bytes per millisecond, so 1000 ms gives a 44-byte
        // header plus 32000 data bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + millis * 32).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. The fmt chunk gives PCM format 1, one channel,
        // 16000 Hz, 32000 bytes per second, block align 2 and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + millis * 32).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(millis * 32);
        // Writes millis*16 samples of a sine wave with amplitude 8000, advancing 0.1 radian per
        // sample.
        for (int i = 0; i < millis * 16; i++) {
            wav.putShort((short) (8000 * Math.sin(i * 0.1)));
        }
        File file = new File(tmp.getRoot(), "mic.wav");
        Files.write(file.toPath(), wav.array());
        // The transcript is written as mic.txt next to mic.wav.
        Files.write(new File(tmp.getRoot(), "mic.txt").toPath(), transcript.getBytes(StandardCharsets.UTF_8));
        // The WAV's path is published through the sherpa.stub.wav system property.
        System.setProperty("sherpa.stub.wav", file.getPath());
    }

    /** Waits for a JS string holding every part (quotes unescaped), among all evaluated since the test began. */
    private String await(Launcher app, String... parts) {
        // Allows 5 s in 20 ms pumps. Matching uses a copy with \" unescaped, but the original JS
        // string is returned.
        long end = System.currentTimeMillis() + 5000;
        do {
            app.pump(20);
            List<String> all = Cocos2dxJavascriptJavaBridge.evaluated();
            for (String js : all.subList(jsStart, all.size())) {
                String plain = js.replace("\\\"", "\"");
                // All parts must occur in the same message, and the earliest match wins, so an
                // older message can satisfy a later await.
                if (Arrays.stream(parts).allMatch(plain::contains)) {
                    return js;
                }
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("No JS with " + Arrays.toString(parts));
    }

    /** The app started with the microphone granted and keyword spotting running on the default keywords. */
    private Launcher started(String transcript, String... callsBefore) throws Exception {
        microphone(1000, transcript);
        app = Launcher.start();
        // The permission is granted before any call, so, unlike in
        // startAfterGrantSpotsKeywordsThenStops, no grant step is needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (String call : callsBefore) {
            // Each setup call must return true, which shows as the first launcher line, "ret:
            // true".
            assertEquals("ret: true", app.run(BRIDGE + call).get(0));
        }
        // Argument 0 starts spotting on the default keywords; the method returns only after
        // round_started.
        app.run(BRIDGE + "startKeywordSpotting (I)V 0");
        await(app, "round_started");
        return app;
    }

    /** The same transcript entry every 300 ms for half a minute. */
    private static String every300ms(String text) {
        StringBuilder lines = new StringBuilder();
        // Produces 100 lines starting at 100, 400, … 29800 ms, each lasting 150 ms, for example
        // "100 250 text".
        for (int ms = 100; ms < 30000; ms += 300) {
            lines.append(ms).append(' ').append(ms + 150).append(' ').append(text).append('\n');
        }
        return lines.toString();
    }

    @After
    public void stopSpotting() throws Exception {
        // isRunning is static, so a service left running would carry into the next test; it is
        // stopped here and round_stopped awaited.
        if (app != null && SpeechSherpaRecognitionService.isRunning()) {
            app.run(BRIDGE + "stopKeywordSpotting ()V");
            await(app, "round_stopped");
        }
    }

    @Test
    public void startAfterGrantSpotsKeywordsThenStops() throws Exception {
        microphone(3000, "200 600 你好\n");
        app = Launcher.start();
        // Spotting is requested before the permission is granted; the grant step answers that
        // request, and only then does the round start.
        app.run(BRIDGE + "startKeywordSpotting (I)V 0");
        app.run("grant");
        await(app, "round_started");
        assertTrue(SpeechSherpaRecognitionService.isRunning());
        // The word at 200–600 ms in the transcript must come out both as a final phonetic_progress
        // and as a recognition message.
        await(app, "\"type\":\"phonetic_progress\"", "\"phonetic\":\"你好\"", "\"isFinal\":true");
        await(app, "\"type\":\"recognition\"", "你好");
        app.run(BRIDGE + "stopKeywordSpotting ()V");
        await(app, "round_stopped");
        assertFalse(SpeechSherpaRecognitionService.isRunning());
    }

    /** Both phonetic streaming starts ask the recognition service for phonetic recognition, not keyword spotting. */
    @Test
    public void phoneticStreamingStartsThePhoneticRecognition() throws Exception {
        microphone(1000, "");
        app = Launcher.start();
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        shadow.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Called directly, not through the launcher. The one-argument form must start the service
        // with recording enabled, and the two-argument form with false must start it without.
        SpeechSherpaKwsBridge.startPhoneticStreaming(0);
        SpeechSherpaKwsBridge.startPhoneticStreaming(0, false);
        List<String> starts = new ArrayList<>();
        // Drains every started-service intent and keeps those for the recognition service,
        // recording the last dotted part of the action and the sherpa.recordingEnabled extra
        // (false if absent).
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(SpeechSherpaRecognitionService.class.getName())) {
                starts.add(intent.getAction().replaceAll(".*\\.", "") + " "
                        + intent.getBooleanExtra("sherpa.recordingEnabled", false));
            }
        }
        assertEquals(Arrays.asList("START_PHONETIC true", "START_PHONETIC false"), starts);
    }

    @Test
    public void startWithMissingKeywordsFileReportsAnErrorAndStops() throws Exception {
        microphone(1000, "");
        app = Launcher.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // ID 42 names keywords_0000042.txt, padded to seven digits. With that file missing an
        // error message comes, and the service must then stop within 5 s.
        app.run(BRIDGE + "startKeywordSpotting (I)V 42");
        await(app, "\"type\":\"error\"", "keywords_0000042.txt");
        for (long end = System.currentTimeMillis() + 5000; SpeechSherpaRecognitionService.isRunning()
                && System.currentTimeMillis() < end; ) {
            app.pump(20);
        }
        assertFalse(SpeechSherpaRecognitionService.isRunning());
    }

    @Test
    public void deniedStartAndPermissionOnlyRequestAnswerPermission() throws Exception {
        microphone(1000, "");
        app = Launcher.start();
        // Starting with false as the second argument and then denying gives a permission message
        // with code -1, and nothing runs.
        app.run(BRIDGE + "startKeywordSpotting (IZ)V 0 false");
        app.run("deny");
        await(app, "\"type\":\"permission\"", "\"code\":-1");
        assertFalse(SpeechSherpaRecognitionService.isRunning());
        // requestRecordPermission returns false while the permission is not granted; granting
        // afterwards reports code 0 but does not start spotting.
        assertEquals("ret: false", app.run(BRIDGE + "requestRecordPermission ()Z").get(0));
        app.run("grant");
        await(app, "\"type\":\"permission\"", "\"code\":0");
        assertFalse(SpeechSherpaRecognitionService.isRunning());
    }

    @Test
    public void pauseThenResumeWithOtherKeywords() throws Exception {
        // The transcript says 你好谢谢 every 300 ms. The default keywords yield 你好, and after resuming
        // with 谢谢 as the keyword, 谢谢 is reported.
        started(every300ms("你好谢谢"));
        await(app, "\"phonetic\":\"你好\"");
        app.run(BRIDGE + "pauseKeywordSpotting ()V");
        await(app, "segment_paused");
        app.run(BRIDGE + "resumeKeywordSpotting (Ljava/lang/String;)V 谢谢");
        await(app, "segment_resumed");
        await(app, "\"phonetic\":\"谢谢\"");
    }

    @Test
    public void nextKeywordsBindsTheNamedWord() throws Exception {
        started(every300ms("你好再见"));
        // nextKeywords with 再见 makes that word of the repeated transcript come out as phonetic.
        app.run(BRIDGE + "nextKeywords (Ljava/lang/String;)V 再见");
        await(app, "\"phonetic\":\"再见\"");
    }

    @Test
    public void nextRecordSegmentSealsAndOpensTheNextOnlyWhileRecording() throws Exception {
        // Segment recording is configured with 2 and 0 before the start, and the call must return
        // true.
        started("", "configureSegmentRecording (II)Z 2 0");
        // While recording, this seals segment 0 and starts segment 1, and getRecordedSegments then
        // lists them as sealed and recording.
        app.run(BRIDGE + "nextRecordSegment ()V");
        await(app, "\"segmentIndex\":0", "segment_sealed");
        await(app, "\"segmentIndex\":1", "segment_started");
        String segments = app.run(BRIDGE + "getRecordedSegments ()Ljava/lang/String;").get(0);
        assertTrue(segments, segments.contains("{\"segmentIndex\":0,\"state\":\"sealed\"")
                && segments.contains("{\"segmentIndex\":1,\"state\":\"recording\""));
        // After pausing, the same call is refused with a recording error of code -1.
        app.run(BRIDGE + "pauseKeywordSpotting ()V");
        app.run(BRIDGE + "nextRecordSegment ()V");
        await(app, "\"type\":\"recording\"", "\"state\":\"error\"", "\"code\":-1");
    }

    @Test
    public void playbackOfTheSealedSegmentStartsStopsAndFinishes() throws Exception {
        started("");
        // 400 ms of audio is recorded before stopping, so segment 0 exists to play.
        app.pump(400);
        app.run(BRIDGE + "stopKeywordSpotting ()V");
        await(app, "round_stopped");
        // Segment 3 does not exist and gives a playback error. Segment 0 starts, reports stopped
        // when stopped, and when played again with 0.5 runs to finished.
        app.run(BRIDGE + "playRecordedSegment (IF)V 3 1.0");
        await(app, "\"type\":\"playback\"", "\"segmentIndex\":3", "\"state\":\"error\"");
        app.run(BRIDGE + "playRecordedSegment (IF)V 0 1.0");
        await(app, "\"type\":\"playback\"", "\"state\":\"started\"");
        app.run(BRIDGE + "stopRecordedSegmentPlayback ()V");
        await(app, "\"type\":\"playback\"", "\"state\":\"stopped\"");
        app.run(BRIDGE + "playRecordedSegment (IF)V 0 0.5");
        await(app, "\"type\":\"playback\"", "\"state\":\"finished\"");
    }

    @Test
    public void hostStopSuspendsRecordingAndRefusesPlayback() throws Exception {
        // With spotting paused, a host pause suspends recording. Playback is then refused with the
        // message shown, and a host resume brings recording back.
        started("");
        app.run(BRIDGE + "pauseKeywordSpotting ()V");
        await(app, "segment_paused");
        app.run("pause");
        await(app, "recording_suspended");
        app.run(BRIDGE + "playRecordedSegment (IF)V 0 1.0");
        await(app, "\"type\":\"playback\"", "请先暂停或停止识别后再回放");
        app.run("resume");
        await(app, "recording_resumed");
    }

    /**
     * Builds a zip with one entry, keywords_0101001.txt, holding the text.
     */
    private static byte[] keywordsZip(String text) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("keywords_0101001.txt"));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }

    /** A good zip replaces the keywords; a zip without keyword lines or a 404 is refused and keeps them. */
    @Test
    public void updateKeywordsFromALoopbackServer() throws Exception {
        // good.zip holds one keyword line; comments.zip holds only a comment line.
        Map<String, byte[]> files = Map.of("/good.zip", keywordsZip("j iā y óu @加油\n"),
                "/comments.zip", keywordsZip("# none\n"));
        // Bound to loopback on port 0, so the system picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, meaning no body, and only an empty write.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            exchange.getResponseBody().write(body != null ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            app = Launcher.start();
            // The keywords file that the good update writes, read back after each refused update.
            File file = new File(app.activity().getFilesDir(), "sherpa-onnx/keywords/keywords_0101001.txt");
            app.run(BRIDGE + "updateKeywords (Ljava/lang/String;)V " + url + "/good.zip");
            await(app, "\"type\":\"keywords\"", "\"code\":0");
            for (String refused : new String[] {"/comments.zip", "/missing.zip"}) {
                // The mark moves before each refused update, so the earlier code 0 message cannot
                // satisfy the wait.
                jsStart = Cocos2dxJavascriptJavaBridge.evaluated().size();
                app.run(BRIDGE + "updateKeywords (Ljava/lang/String;)V " + url + refused);
                await(app, "\"type\":\"keywords\"", "\"code\":-1");
                // After each refusal the file must still hold the keywords from good.zip.
                assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("@加油"));
            }
        } finally {
            // Stopped with no delay, even when an assertion fails.
            server.stop(0);
        }
    }
}
