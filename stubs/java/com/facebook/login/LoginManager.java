// Stand-in for Facebook Login's LoginManager (com.facebook.login, a sign-in service library): login starts
// the login screen for a result; the result comes back through the app's onActivityResult and the CallbackManager.
// With no Facebook account here the screen gives no token, which ends as cancelled; only a test's own result
// carrying an AccessToken under EXTRA_ACCESS_TOKEN signs in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB10;
    public static final String LOGIN_ACTION = "login.LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "login.accessToken";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            AccessToken token = data == null ? null : (AccessToken) data.getSerializableExtra(EXTRA_ACCESS_TOKEN);
            if (resultCode == Activity.RESULT_OK && token != null) {
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.unregisterCallback(LOGIN_REQUEST_CODE);
    }
}
