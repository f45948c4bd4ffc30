// Stand-in for Firebase Auth's AuthCredential (com.google.firebase.auth, a sign-in service library).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
