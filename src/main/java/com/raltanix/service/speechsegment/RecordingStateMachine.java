/*
 * Holds four flags (round active, paused, externally suspended, playing back) and derives three
 * answers from them: whether capture is running, whether the microphone may stay open, and whether
 * playback may begin. isRecordingReady ignores paused, and starting, stopping or resuming each
 * clear playing.
 */
package com.raltanix.service.speechsegment;

/**
 * 将“识别开始、暂停、恢复”和当前回放状态压缩成一个确定输入到麦克风输出的函数。
 */
final class RecordingStateMachine {
    private boolean recording;
    private boolean paused = true;
    private boolean suspended;
    private boolean playing;

    void startRecording() {
        recording = true;
        paused = false;
        playing = false;
    }

    void stopRecording() {
        recording = false;
        paused = true;
        playing = false;
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
        playing = false;
    }

    void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    void setPlaying(boolean playing) {
        this.playing = playing;
    }

    boolean isRecordingRunning() {
        return recording && !paused && !playing;
    }

    boolean isRecordingReady() {
        return recording && !suspended && !playing;
    }

    boolean canStartPlayback() {
        return (!recording || paused) && !suspended;
    }
}
