/*
 * Builds sign-in result messages as JSON strings. Both builders start from a shared header holding
 * schema version 1, the request id, fixed service and type labels, the current time in
 * milliseconds, the status and the provider. They then add either an error object or a data
 * object. Each null string input is written as an empty string, so every key is always present.
 */
package org.cocos2dx.javascript.sdkservice;

import com.google.gson.JsonObject;

abstract class SignInResultJson {

    static String buildErrorResult(String requestId, String provider, String status, String errorCode, String errorMessage) {
        JsonObject root = buildSignInResult(requestId, provider, status);
        JsonObject error = new JsonObject();
        error.addProperty("code", orEmpty(errorCode));
        error.addProperty("message", orEmpty(errorMessage));
        root.add("error", error);
        return root.toString();
    }

    static String buildSuccessResult(String requestId, String provider, String userId, String token) {
        JsonObject root = buildSignInResult(requestId, provider, "success");
        JsonObject data = new JsonObject();
        data.addProperty("userId", orEmpty(userId));
        // Joins provider and user id with an underscore after null replacement, e.g. provider "p1"
        // with a null userId gives "p1_".
        data.addProperty("uniqueId", buildUniqueId(provider, userId));
        data.addProperty("token", orEmpty(token));
        root.add("data", data);
        return root.toString();
    }

    static String buildUniqueId(String provider, String userId) {
        return orEmpty(provider) + "_" + orEmpty(userId);
    }

    private static JsonObject buildSignInResult(String requestId, String provider, String status) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.addProperty("requestId", orEmpty(requestId));
        root.addProperty("service", "firebaseAuth");
        root.addProperty("type", "signInResult");
        root.addProperty("timestamp", System.currentTimeMillis());

        root.addProperty("status", orEmpty(status));
        root.addProperty("provider", orEmpty(provider));
        return root;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
