/*
 * Drives the singsound evaluation bridge through Launcher under Robolectric. It calls the bridge's
 * static methods by JNI-style class path and signature and reads back the JavaScript
 * onSingSoundEvent calls that the bridge emits. A test first builds the engine with init. It then
 * steers microphone prompts with "grant" and "deny" lines and, where needed, plays the SDK's part
 * through BaseSingEngine's latest ResultListener. Emitted lines pile up in js, where event
 * consumes the first match and noEvent checks for absence after pumping the looper. After each
 * test the pending start and the "singsound" audio ownership are cleared, so static state does not
 * carry into the next test.
 */
package org.cocos2dx.javascript.sdkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import audio.AudioInputOwner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltanix.service.speechsegment.SpeechSherpaRecognitionService;
import com.xs.BaseSingEngine;
import com.xs.impl.ResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import launcher.Launcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import singengine.RecognitionResult;

@RunWith(RobolectricTestRunner.class)
public class SpeechSingSoundEvaluationTest {
    /**
     * Slash-separated class path of the bridge. S is the String type descriptor, so signatures are
     * built by concatenation, e.g. "(" + S + S + ")V" for two String arguments.
     */
    private static final String BR = "org/cocos2dx/javascript/sdkservice/SpeechSingSoundEvaluationBridge";
    private static final String S = "Ljava/lang/String;";
    private static final String REQUEST = "{\"coreType\":\"en.word.score\",\"refText\":\"hello\"}";
    /**
     * JavaScript lines gathered but not yet matched. event removes each line it matches, so one
     * emitted event can satisfy only one wait, while noEvent scans whatever is left.
     */
    private final List<String> js = new ArrayList<>();
    private Launcher app;

    @Before
    public void startApp() {
        app = Launcher.start();
    }

    /**
     * The bridge's pending start and the audio owner are static, so they outlive each Launcher and
     * must be reset here.
     */
    @After
    public void forgetStatics() {
        SpeechSingSoundEvaluationBridge.clearPendingEvaluation();
        AudioInputOwner.release("singsound");
    }

    @Test
    public void initEvaluationReportsReadyAndAsksForTheMicrophone() throws Exception {
        init("key", "secret", "warrant", "3600");
        assertEquals("{}", event("ready").toString());
        assertEquals(2002, shadowOf(app.activity()).getLastRequestedPermission().requestCode);
        run("grant");
        assertEquals(0, event("permission").get("code").getAsInt());
        // No start request is waiting, so a grant must only report permission and never go on to
        // the warrant check.
        noEvent("warrantNeedUpdate", 300);
    }

    @Test
    public void initEvaluationRejectsEachBadArgument() throws Exception {
        // Each row holds key, secret, warrant, expireAt, expected code and expected message, with
        // one bad field per row. Blank key or secret gives 60000, while the other failures give
        // 60001.
        String[][] cases = {
            {"key", "secret", "warrant", "soon", "60001", "warrantExpireAt invalid"},
            {" ", "secret", "warrant", "1", "60000", "appKey is required"},
            {"key", "", "warrant", "1", "60000", "appSecret is required"},
            {"key", "secret", " ", "1", "60001", "warrantId is required"},
            {"key", "secret", "warrant", "0", "60001", "authTimeout must be greater than zero"},
        };
        for (String[] c : cases) {
            init(c[0], c[1], c[2], c[3]);
            JsonObject error = event("error");
            // The message doubles as the assertion label, so a failure names the row.
            assertEquals(c[5], Integer.parseInt(c[4]), error.get("code").getAsInt());
            assertEquals(c[5], error.get("message").getAsString());
        }
        // No row gets as far as reporting ready.
        noEvent("ready", 200);
    }

    @Test
    public void startEvaluationAsksForTheMicrophoneThenMeetsTheRefusedWarrant() throws Exception {
        init("key", "secret", "warrant", "3600");
        event("ready");
        run("deny");
        assertEquals(-1, event("permission").get("code").getAsInt());
        // A start made while the microphone is denied raises a new prompt and waits. The grant
        // then resumes it into the warrant check, which refuses, ends the round and leaves no
        // audio owner.
        startEvaluation("", REQUEST);
        assertEquals(2002, shadowOf(app.activity()).getLastRequestedPermission().requestCode);
        run("grant");
        assertEquals(0, event("permission").get("code").getAsInt());
        assertEquals("{}", event("warrantNeedUpdate").toString());
        assertEquals(BaseSingEngine.WARRANT_REFUSED, event("end").get("code").getAsInt());
        assertNull(AudioInputOwner.currentOwner());
    }

    @Test
    public void aWaitingStartSurvivesStopButNotCancelOrDenial() throws Exception {
        init("key", "secret", "warrant", "3600");
        event("ready");
        run("deny");
        event("permission");
        startEvaluation();
        // Stop does not drop the waiting start: after the grant, the round still reaches
        // warrantNeedUpdate.
        app.call(BR, "stopEvaluation", "()V");
        run("grant");
        event("permission");
        event("warrantNeedUpdate");

        // Withdraws the grant again so the next start has to prompt and wait.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startEvaluation();
        // Cancel drops the waiting start, so the grant below reports permission only.
        app.call(BR, "cancelEvaluation", "()V");
        run("grant");
        assertEquals(0, event("permission").get("code").getAsInt());
        noEvent("warrantNeedUpdate", 300);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startEvaluation();
        // A denial also drops the waiting start.
        run("deny");
        assertEquals(-1, event("permission").get("code").getAsInt());
        noEvent("warrantNeedUpdate", 300);
    }

    @Test
    public void stopEvaluationEndsARoundBehindTheWarrantCheck() throws Exception {
        grantMicrophone();
        init("key", "secret", "warrant", "3600");
        event("ready");
        // The listener registered by init. The test calls it directly to play the SDK's side of a
        // round.
        ResultListener sdk = BaseSingEngine.latestListener();
        // Takes the microphone as an engine would, so the release on record stop can be checked.
        AudioInputOwner.acquire("singsound");
        sdk.onBegin();
        sdk.onUpdateVolume(42);
        assertEquals(42, event("volume").get("volume").getAsInt());
        // Stop comes before the SDK reports its record stop. The later callbacks must still turn
        // into recordStop, result and end events.
        app.call(BR, "stopEvaluation", "()V");
        sdk.onRecordStop();
        event("recordStop");
        assertNull(AudioInputOwner.currentOwner());
        sdk.onResult(new JSONObject("{\"overall\":87}"));
        JsonObject result = event("result");
        assertEquals(87, result.getAsJsonObject("result").get("overall").getAsInt());
        // This round made no recording file, so both the result's wavPath and getWavPath give an
        // empty string.
        assertEquals("", result.get("wavPath").getAsString());
        sdk.onEnd(new RecognitionResult(0, "ok", "", "", "cloud", "{}"));
        assertEquals("ok", event("end").get("message").getAsString());
        assertEquals("", app.call(BR, "getWavPath", "()" + S));
        noEvent("error", 200);
    }

    @Test
    public void cancelEvaluationFreesTheMicrophone() throws Exception {
        init("key", "secret", "warrant", "3600");
        event("ready");
        AudioInputOwner.acquire("singsound");
        app.call(BR, "cancelEvaluation", "()V");
        // The release may happen off the calling thread, so the owner is polled rather than read
        // once.
        assertTrue(within(() -> AudioInputOwner.currentOwner() == null));
        noEvent("error", 200);
    }

    @Test
    public void playbackReportsCompletionAndStopPlayBackCancelsIt() throws Exception {
        init("key", "secret", "warrant", "3600");
        event("ready");
        String wav = wav(200);
        // The padded path still plays to completion, so the bridge must trim it.
        app.call(BR, "playback", "(" + S + ")V", " " + wav + " ");
        assertEquals("{}", event("playCompleted").toString());

        app.call(BR, "playback", "(" + S + ")V", wav(400));
        app.call(BR, "stopPlayBack", "()V");
        // A 400 ms take, stopped at once and then watched for 700 ms, shows that the stop prevents
        // completion.
        noEvent("playCompleted", 700);

        app.call(BR, "playback", "(" + S + ")V", "");
        // An empty path is reported as error 70011.
        assertEquals(70011, event("error").get("code").getAsInt());
    }

    @Test
    public void deleteEvaluationDropsTheEngineAndStartRebuildsIt() throws Exception {
        grantMicrophone();
        init("key", "secret", "warrant", "3600");
        event("ready");
        app.call(BR, "deleteEvaluation", "()V");
        app.pump(300); // the service stops itself; a command that reaches it before that is dropped
        app.call(BR, "playback", "(" + S + ")V", wav(100));
        // Once the engine is deleted, playback and stopPlayBack each report 60001 instead of
        // acting.
        assertEquals(60001, event("error").get("code").getAsInt());
        app.call(BR, "stopPlayBack", "()V");
        assertEquals(60001, event("error").get("code").getAsInt());

        // The start rebuilds the engine, so a fresh ready comes before the warrant check.
        startEvaluation();
        event("ready");
        event("warrantNeedUpdate");
        event("end");
    }

    @Test
    public void aStartRequestOnlyGsonAcceptsGivesTheMicrophoneBack() throws Exception {
        grantMicrophone();
        init("key", "secret", "warrant", "3600");
        event("ready");
        // Gson's lenient parsing skips the ")]}'" prefix, so the request gets past one check but
        // is still rejected with 70001. The microphone must be released afterwards.
        startEvaluation("u1", ")]}'\n{\"refText\":\"hi\"}");
        assertEquals(70001, event("error").get("code").getAsInt());
        assertNull(AudioInputOwner.currentOwner());
    }

    @Test
    public void startEvaluationStopsKeywordSpotting() throws Exception {
        grantMicrophone();
        init("key", "secret", "warrant", "3600");
        event("ready");
        // Starts keyword spotting through its own bridge via Launcher's "call class method
        // signature argument" line.
        run("call org/cocos2dx/javascript/sdkservice/SpeechSherpaKwsBridge startKeywordSpotting (I)V 0");
        assertTrue(within(SpeechSherpaRecognitionService::isRunning));
        startEvaluation();
        event("ready");
        event("warrantNeedUpdate");
        event("end");
        // The evaluation's start must have stopped the keyword-spotting service and left no audio
        // owner once the round ended.
        assertTrue(within(() -> !SpeechSherpaRecognitionService.isRunning()));
        assertNull(AudioInputOwner.currentOwner());
    }

    private void init(String key, String secret, String warrant, String expireAt) throws Exception {
        // The fifth String argument is always passed empty.
        app.call(BR, "initEvaluation", "(" + S + S + S + S + S + ")V", key, secret, warrant, expireAt, "");
    }

    private void startEvaluation() throws Exception {
        startEvaluation("u1", REQUEST);
    }

    private void startEvaluation(String userId, String request) throws Exception {
        app.call(BR, "startEvaluation", "(" + S + S + ")V", userId, request);
        app.pump(0); // its permission check runs on the UI thread
    }

    private static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Pumps 20 ms at a time for up to 150 tries, about 3 s of looper time. It then checks once
     * more, so the result reflects the final pump.
     */
    private boolean within(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            app.pump(20);
        }
        return condition.getAsBoolean();
    }

    private void run(String line) throws Exception {
        // Launcher output other than "js: " lines is dropped.
        for (String out : app.run(line)) {
            if (out.startsWith("js: ")) {
                js.add(out);
            }
        }
    }

    /** Waits for the next event of that name sent to onSingSoundEvent and returns its data. */
    private JsonObject event(String name) {
        // Match prefix. The argument between it and the last ')' is a JSON string literal. It is
        // parsed once to unwrap the text and again as the object, e.g. onSingSoundEvent("volume",
        // "{\"volume\":42}") gives {"volume":42}.
        String call = "onSingSoundEvent(\"" + name + "\", ";
        // Wall-clock deadline of 5 s, checked after each full scan.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            for (int i = 0; i < js.size(); i++) {
                String line = js.get(i);
                int at = line.indexOf(call);
                if (at >= 0) {
                    // Removing inside the loop is fine because the method returns right away.
                    js.remove(i);
                    String data = JsonParser.parseString(line.substring(at + call.length(), line.lastIndexOf(')')))
                            .getAsString();
                    return JsonParser.parseString(data).getAsJsonObject();
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("no " + name + " event in " + js);
            }
            app.pump(20);
            // New lines are appended after each pump, so older events are matched first.
            js.addAll(app.newJs());
        }
    }

    private void noEvent(String name, long millis) {
        // The whole wait runs first. Leftover lines from earlier steps are checked too, so an
        // unconsumed earlier event of that name also fails the check.
        app.pump(millis);
        js.addAll(app.newJs());
        for (String line : js) {
            assertTrue(line, !line.contains("onSingSoundEvent(\"" + name + "\""));
        }
    }

    /** A 16 kHz mono 16-bit WAV of silence. */
    private static String wav(int millis) throws Exception {
        // 16000 samples/s × 2 bytes = 32 bytes per ms, so 200 ms gives 6400 data bytes.
        int data = millis * 32;
        // A 44-byte header plus the data. allocate zero-fills the buffer, which makes the samples
        // silence.
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 + data is the file length minus 8. The fmt chunk is 16 bytes: PCM format 1,
        // one channel, 16000 Hz, byte rate 32000, block align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        File file = File.createTempFile("take", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file.getPath();
    }
}
