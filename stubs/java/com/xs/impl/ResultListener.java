// Stand-in for the SingSound evaluation SDK's engine listener (com.xs.impl, vendor AAR): the callbacks the app overrides.
package com.xs.impl;

import org.json.JSONObject;

import singengine.RecognitionResult;

public interface ResultListener {
    void onRecordLengthOut();

    void onUpdateVolume(int volume);

    void onBegin();

    void onEnd(RecognitionResult result);

    void onResult(JSONObject result);

    void onReady();

    void onFrontVadTimeOut();

    void onBackVadTimeOut();

    void onRecordStop();

    void onPlayCompeleted();

    void onRecordingBuffer(byte[] data, int length);
}
