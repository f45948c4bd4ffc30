package org.cocos2dx.javascript.sdkservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltanix.service.speechsegment.SpeechSherpaRecognitionService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import launcher.Launcher;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keyword spotting through the game's calls on the started app, with a microphone WAV and transcript made here. */
@RunWith(RobolectricTestRunner.class)
public class SpeechSherpaKwsJobsTest {
    private static final String BRIDGE = "call org/cocos2dx/javascript/sdkservice/SpeechSherpaKwsBridge ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final int jsStart = Cocos2dxJavascriptJavaBridge.evaluated().size();

    /** A tone of that many ms as the microphone, and the transcript lines beside it. */
    private void microphone(int millis, String transcript) throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(44 + millis * 32).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + millis * 32).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(millis * 32);
        for (int i = 0; i < millis * 16; i++) {
            wav.putShort((short) (8000 * Math.sin(i * 0.1)));
        }
        File file = new File(tmp.getRoot(), "mic.wav");
        Files.write(file.toPath(), wav.array());
        Files.write(new File(tmp.getRoot(), "mic.txt").toPath(), transcript.getBytes(StandardCharsets.UTF_8));
        System.setProperty("sherpa.stub.wav", file.getPath());
    }

    /** Waits for a JS string holding every part (quotes unescaped), among all evaluated since the test began. */
    private String await(Launcher app, String... parts) {
        long end = System.currentTimeMillis() + 5000;
        do {
            app.pump(20);
            List<String> all = Cocos2dxJavascriptJavaBridge.evaluated();
            for (String js : all.subList(jsStart, all.size())) {
                String plain = js.replace("\\\"", "\"");
                if (Arrays.stream(parts).allMatch(plain::contains)) {
                    return js;
                }
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("No JS with " + Arrays.toString(parts));
    }

    @Test
    public void startAfterGrantSpotsKeywordsThenStops() throws Exception {
        microphone(3000, "200 600 你好\n");
        Launcher app = Launcher.start();
        app.run(BRIDGE + "startKeywordSpotting (I)V 0");
        app.run("grant");
        await(app, "round_started");
        assertTrue(SpeechSherpaRecognitionService.isRunning());
        await(app, "\"type\":\"phonetic_progress\"", "\"phonetic\":\"你好\"", "\"isFinal\":true");
        await(app, "\"type\":\"recognition\"", "你好");
        app.run(BRIDGE + "stopKeywordSpotting ()V");
        await(app, "round_stopped");
        assertFalse(SpeechSherpaRecognitionService.isRunning());
    }
}
