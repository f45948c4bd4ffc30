// Stand-in for the SingSound evaluation SDK's audio error callback (com.xs.impl, vendor AAR).
package com.xs.impl;

public interface AudioErrorCallback {
    void onAudioError(int errorCode);
}
