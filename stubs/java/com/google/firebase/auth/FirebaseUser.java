// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase.auth, a sign-in service library).
package com.google.firebase.auth;

import java.util.List;

public class FirebaseUser {
    private final List<UserInfo> providerData;

    FirebaseUser(List<UserInfo> providerData) {
        this.providerData = providerData;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
