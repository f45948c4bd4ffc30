// Stand-in for Firebase Auth's UserInfo (com.google.firebase.auth, a sign-in service library);
// c() = getProviderId, a() = getUid.
package com.google.firebase.auth;

public class UserInfo {
    private final String providerId;
    private final String uid;

    UserInfo(String providerId, String uid) {
        this.providerId = providerId;
        this.uid = uid;
    }

    public String c() {
        return providerId;
    }

    public String a() {
        return uid;
    }
}
