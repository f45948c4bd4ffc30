/*
 * Reads the list of service class names from assets/project.json, creates one SDKClass per name by
 * reflection and initializes it with the activity. It then relays each activity lifecycle call to
 * all the created services in the order they appear in the file. Both this class and its service
 * list are process-wide singletons, so init must run before any lifecycle call has effect.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.service.SDKClass;

/**
 * Creates the SDK services named by `serviceClassPath` in assets/project.json and forwards the
 * activity's lifecycle to them.
 */
public class SDKWrapper {
    private static final String TAG = "SDKWrapper";
    /**
     * Created eagerly, so every caller shares one list of services.
     */
    private static final SDKWrapper INSTANCE = new SDKWrapper();
    private final List<SDKClass> sdkClasses = new ArrayList<>();
    /**
     * Null until init is called, so getContext returns null before then.
     */
    private Context mainActive = null;

    public static SDKWrapper getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return this.mainActive;
    }

    public void init(Context context) {
        this.mainActive = context;
        // Cleared so that a recreated activity calling init again does not register every service
        // twice.
        sdkClasses.clear();
        // A missing file or malformed JSON is logged, and the wrapper keeps whatever services were
        // created before the failure.
        try (Reader reader = new InputStreamReader(context.getAssets().open("project.json"), StandardCharsets.UTF_8)) {
            for (JsonElement name : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("serviceClassPath")) {
                try {
                    // Needs an accessible no-argument constructor. A class that is not an SDKClass
                    // throws ClassCastException, which only the outer catch takes, ending the
                    // loop.
                    SDKClass sdk = (SDKClass) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    // Added before init, so a service whose init throws stays registered and still
                    // receives lifecycle calls. Its exception escapes to the outer catch and stops
                    // the loop.
                    sdkClasses.add(sdk);
                    sdk.init(context);
                } catch (ReflectiveOperationException | LinkageError e) {
                    Log.w(TAG, "Service " + name.getAsString() + " is not in the build, skipped: " + e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to read project.json", e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SDKClass sdk : sdkClasses) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onStart() {
        for (SDKClass sdk : sdkClasses) {
            sdk.onStart();
        }
    }

    public void onPause() {
        for (SDKClass sdk : sdkClasses) {
            sdk.onPause();
        }
    }

    public void onResume() {
        for (SDKClass sdk : sdkClasses) {
            sdk.onResume();
        }
    }

    public void onStop() {
        for (SDKClass sdk : sdkClasses) {
            sdk.onStop();
        }
    }

    public void onDestroy() {
        for (SDKClass sdk : sdkClasses) {
            sdk.onDestroy();
        }
    }
}
