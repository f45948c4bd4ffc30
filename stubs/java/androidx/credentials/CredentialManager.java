// Stand-in for Credential Manager (androidx.credentials, a sign-in service library): the device holds
// no account, so every request ends in NoCredentialException on the given executor. Only a test's own addAccount
// puts one on the device. Each request is logged and kept (requests()).
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class CredentialManager {
    private static final List<Credential> ACCOUNTS = new ArrayList<>();
    private static final List<Boolean> AUTHORIZED = new ArrayList<>();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal,
                                   Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        REQUESTS.add(request.options.toString());
        Log.i("CredentialManager", "getCredential " + request.options);
        Credential found = find(request);
        executor.execute(() -> {
            if (signal != null && signal.isCanceled()) {
                callback.onError(new GetCredentialCancellationException());
            } else if (found == null) {
                callback.onError(new NoCredentialException());
            } else {
                callback.onResult(new GetCredentialResponse(found));
            }
        });
    }

    private static synchronized Credential find(GetCredentialRequest request) {
        for (int i = 0; i < ACCOUNTS.size(); i++) {
            for (CredentialOption option : request.options) {
                if (option.allows(AUTHORIZED.get(i))) {
                    return ACCOUNTS.get(i);
                }
            }
        }
        return null;
    }

    /** A test's own call: puts an account's credential on the device, signed in with this app before or not. */
    public static synchronized void addAccount(Credential credential, boolean authorized) {
        ACCOUNTS.add(credential);
        AUTHORIZED.add(authorized);
    }

    /** The options of every request so far, oldest first. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    /** Empties the device and the request log. */
    public static synchronized void reset() {
        ACCOUNTS.clear();
        AUTHORIZED.clear();
        REQUESTS.clear();
    }
}
