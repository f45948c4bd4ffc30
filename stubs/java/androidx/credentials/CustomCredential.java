// Stand-in for Credential Manager's CustomCredential (androidx.credentials, a sign-in service library).
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
