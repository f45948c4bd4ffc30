/*
 * Serves as the game's launcher activity on top of the Cocos engine activity. Each lifecycle
 * callback first runs the engine's own step, then forwards the same call to the SDKWrapper
 * singleton, which fans it out to every SDK service. Permission results go to the speech bridges
 * instead: the keyword spotting bridge is asked first and the evaluation bridge second.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.javascript.sdkservice.SpeechSherpaKwsBridge;
import org.cocos2dx.javascript.sdkservice.SpeechSingSoundEvaluationBridge;
import org.cocos2dx.lib.Cocos2dxActivity;

/** The launcher: the engine's activity, with every lifecycle step handed to the SDK services. */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity is set up before SDKWrapper reads
        // assets/project.json through it and initializes the services.
        SDKWrapper.getInstance().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKWrapper.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        // The engine is torn down first and the services after it, which is the reverse of the
        // order used in onCreate.
        super.onDestroy();
        SDKWrapper.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The keyword spotting bridge returns true when it consumed the result. Only otherwise
        // does the evaluation bridge get to see it.
        if (!SpeechSherpaKwsBridge.handleRecordAudioPermissionResult(requestCode, permissions, grantResults)) {
            SpeechSingSoundEvaluationBridge.handleRecordAudioPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
