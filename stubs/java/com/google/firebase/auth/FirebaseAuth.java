// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase.auth, a sign-in service library): signs in with the
// credential it is given, completing on the main looper. A Google ID token is a JWT whose "sub" claim is the Google
// user ID; a Facebook token's user ID would need Facebook's server, so that entry's ID stays empty.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonParser;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (FirebaseApp.getApps(null).isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized.");
        }
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (TextUtils.isEmpty(credential.token)) {
                    throw new IllegalArgumentException("empty token");
                }
                String uid = "google.com".equals(credential.provider) ? subject(credential.token) : "";
                source.setResult(new AuthResult(new FirebaseUser(
                        Collections.singletonList(new UserInfo(credential.provider, uid)))));
            } catch (RuntimeException e) {
                source.setException(new IllegalArgumentException("The supplied auth credential is malformed.", e));
            }
        });
        return source.getTask();
    }

    private static String subject(String jwt) {
        String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
        return JsonParser.parseString(payload).getAsJsonObject().get("sub").getAsString();
    }
}
