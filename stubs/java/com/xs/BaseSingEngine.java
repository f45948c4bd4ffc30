// Stand-in for the SingSound evaluation SDK's engine (com.xs, vendor AAR): only the members the app calls.
// Its cloud authorisation is a licence server, so start() always refuses the warrant: the warrant callback, then an
// end with a non-zero code. Nothing records or scores. Cancel, delete, playback of an existing WAV (completion after
// its length) and getWavPath work.
package com.xs;

import com.xs.impl.ResultListener;
import com.xs.impl.WarrantIdNeedUpdateCallback;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import singengine.RecognitionResult;

public abstract class BaseSingEngine {
    /** End code of a round whose warrant the licence server refused. */
    public static final int WARRANT_REFUSED = 1;
    private static final ScheduledExecutorService PLAYER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SingEnginePlayback");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile BaseSingEngine latest;

    protected ResultListener listener;
    protected WarrantIdNeedUpdateCallback warrantCallback;
    protected boolean ready;
    private boolean released;
    private JSONObject startCfg;
    private ScheduledFuture<?> playing;

    protected BaseSingEngine() {
        latest = this;
    }

    /** The listener given to the last engine made: tests of the flow behind the warrant check begin there. */
    public static ResultListener latestListener() {
        BaseSingEngine engine = latest;
        return engine == null ? null : engine.listener;
    }

    public JSONObject buildStartJson(String userId, JSONObject request) {
        return object("app", object("userId", userId),
                "audio", object("audioType", "wav", "sampleRate", 16000, "channel", 1, "sampleBytes", 2),
                "request", request);
    }

    public synchronized void setStartCfg(JSONObject cfg) {
        checkAlive();
        startCfg = cfg;
    }

    public synchronized void start() {
        checkAlive();
        if (!ready || startCfg == null) {
            throw new IllegalStateException("engine not created or no start config");
        }
        if (warrantCallback != null) {
            warrantCallback.onWarrantIdNeedUpdate();
        }
        listener.onEnd(new RecognitionResult(WARRANT_REFUSED, "warrant refused", "the licence server accepts no warrant",
                "warrant", "cloud", ""));
    }

    /** Nothing is ever recording. */
    public synchronized void stop() {
        checkAlive();
    }

    public synchronized void cancel() {
        checkAlive();
    }

    public synchronized void deleteSafe() {
        checkAlive();
        released = true;
        ready = false;
        cancelPlayback();
    }

    public void delete() {
        deleteSafe();
    }

    /** Plays a WAV file: onPlayCompeleted after its length. Throws for a missing or non-WAV file. */
    public synchronized void playback(String path) {
        checkAlive();
        long millis = wavMillis(path);
        cancelPlayback();
        playing = PLAYER.schedule(listener::onPlayCompeleted, millis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopPlayBack() {
        checkAlive();
        cancelPlayback();
    }

    /** The path of the last recording; nothing ever records here. */
    public String getWavPath() {
        return "";
    }

    protected static JSONObject object(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private void checkAlive() {
        if (released) {
            throw new IllegalStateException("engine deleted");
        }
    }

    private void cancelPlayback() {
        if (playing != null) {
            playing.cancel(false);
            playing = null;
        }
    }

    /** Length of a RIFF/WAVE file's data chunk in milliseconds. */
    private static long wavMillis(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] id = new byte[4];
            in.readFully(id);
            int riffSize = Integer.reverseBytes(in.readInt());
            byte[] wave = new byte[4];
            in.readFully(wave);
            if (!"RIFF".equals(new String(id, "US-ASCII")) || !"WAVE".equals(new String(wave, "US-ASCII")) || riffSize < 4) {
                throw new IllegalArgumentException("not a WAV file: " + path);
            }
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                String chunk = new String(id, "US-ASCII");
                if ("fmt ".equals(chunk) && size >= 16) {
                    in.skipBytes(8);
                    byteRate = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                    in.skipBytes((int) size - 12);
                } else if ("data".equals(chunk) && byteRate > 0) {
                    return size * 1000 / byteRate;
                } else {
                    in.skipBytes((int) size);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read WAV file: " + path, e);
        }
    }
}
