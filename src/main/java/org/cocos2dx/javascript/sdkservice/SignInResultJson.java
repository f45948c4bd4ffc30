package org.cocos2dx.javascript.sdkservice;

import V1.i_2;

abstract class SignInResultJson {

    /**
     * Null arguments become empty strings, so every key is always present.
     */
    static String buildErrorResult(String requestId, String provider, String status, String errorCode, String errorMessage) {
        i_2 root = buildSignInResult(requestId, provider, status);
        i_2 error = new i_2();
        error.r("code", orEmpty(errorCode));
        error.r("message", orEmpty(errorMessage));
        root.o("error", error);
        return root.toString();
    }

    static String buildSuccessResult(String requestId, String provider, String userId, String token) {
        i_2 root = buildSignInResult(requestId, provider, "success");
        i_2 data = new i_2();
        data.r("userId", orEmpty(userId));
        data.r("uniqueId", buildUniqueId(provider, userId));
        data.r("token", orEmpty(token));
        root.o("data", data);
        return root.toString();
    }

    /**
     * Example: provider "phone" and userId "42" give "phone_42". If both are null the result is
     * "_".
     */
    static String buildUniqueId(String provider, String userId) {
        return orEmpty(provider) + "_" + orEmpty(userId);
    }

    private static i_2 buildSignInResult(String requestId, String provider, String status) {
        i_2 root = new i_2();
        root.q("schemaVersion", 1);
        root.r("requestId", orEmpty(requestId));
        root.r("service", "firebaseAuth");
        root.r("type", "signInResult");
        // Milliseconds since the epoch, taken when the result is built.
        root.q("timestamp", System.currentTimeMillis());

        root.r("status", orEmpty(status));
        root.r("provider", orEmpty(provider));
        return root;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
