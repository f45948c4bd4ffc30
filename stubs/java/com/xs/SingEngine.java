// Stand-in for the SingSound evaluation SDK's engine (com.xs, vendor AAR): set-up members the app calls. Settings are
// only kept (no network); createEngine checks the init config and reports ready at once.
package com.xs;

import android.content.Context;

import com.xs.impl.AudioErrorCallback;
import com.xs.impl.ResultListener;
import com.xs.impl.WarrantIdNeedUpdateCallback;

import org.json.JSONObject;

import singengine.AudioType;
import singengine.ServerType;

/**
 * Each setter only stores its value and the audio error callback is never called; createEngine
 * needs an init config whose appKey equals its argument and whose secretKey is not blank.
 */
public class SingEngine extends BaseSingEngine {
    private final Context context;
    private AudioErrorCallback audioErrorCallback;
    private AudioType audioType;
    private ServerType serverType;
    private String customServerApi;
    private long logLevel;
    private boolean volumeEnabled;
    private boolean vadOpen;
    private String vadConfig;
    private String warrantId;
    private long authTimeout;
    private JSONObject newCfg;

    private SingEngine(Context context) {
        this.context = context;
    }

    public static SingEngine newInstance(Context context) {
        return new SingEngine(context);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setAudioErrorCallback(AudioErrorCallback callback) {
        audioErrorCallback = callback;
    }

    public void setWarrantIdNeedUpdateCallback(WarrantIdNeedUpdateCallback callback) {
        warrantCallback = callback;
    }

    public void setAudioType(AudioType type) {
        audioType = type;
    }

    public void setServerType(ServerType type) {
        serverType = type;
    }

    public void setCustomServerAPI(String api) {
        customServerApi = api;
    }

    public void setLogLevel(long level) {
        logLevel = level;
    }

    public void enableVolume() {
        volumeEnabled = true;
    }

    public void setOpenVad(boolean open, String config) {
        vadOpen = open;
        vadConfig = config;
    }

    public void setAuthInfo(String warrantId, long authTimeout) {
        this.warrantId = warrantId;
        this.authTimeout = authTimeout;
    }

    public JSONObject buildInitJson(String appKey, String secretKey) {
        return object("appKey", appKey, "secretKey", secretKey);
    }

    public void setNewCfg(JSONObject cfg) {
        newCfg = cfg;
    }

    /** Reports ready from inside the call, as the app expects. */
    public synchronized void createEngine(String appKey) {
        if (newCfg == null || appKey == null || appKey.trim().isEmpty() || !appKey.equals(newCfg.optString("appKey"))
                || newCfg.optString("secretKey").trim().isEmpty()) {
            throw new IllegalStateException("no valid init config");
        }
        ready = true;
        listener.onReady();
    }
}
