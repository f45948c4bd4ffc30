// Stand-in for Google ID's GoogleIdTokenCredential (com.google.android.libraries.identity.googleid, a sign-in service
// library): the ID token carried in a Credential Manager credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID_TOKEN = "googleid.idToken";
    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String idToken = data == null ? null : data.getString(BUNDLE_KEY_ID_TOKEN);
        if (idToken == null) {
            throw new IllegalArgumentException("The credential data holds no Google ID token.");
        }
        return new GoogleIdTokenCredential(idToken);
    }

    public String getIdToken() {
        return idToken;
    }
}
