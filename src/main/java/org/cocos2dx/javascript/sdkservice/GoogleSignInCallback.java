/*
 * Receives the Credential Manager outcome for one Google request and maps it onto
 * FirebaseAuthService: a response goes to handleCredentialResponse, a user cancellation to
 * finishCancelled, a NoCredentialException on the authorized-accounts pass to a single UI-thread
 * retry, and anything else to a FIREBASE_ERROR result.
 */
package org.cocos2dx.javascript.sdkservice;

import android.util.Log;

import org.cocos2dx.javascript.AppActivity;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

final class GoogleSignInCallback
        implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    final String requestId;
    final boolean authorizedAccountsOnly;
    final AppActivity activity;

    GoogleSignInCallback(
            String requestId,
            boolean authorizedAccountsOnly,
            AppActivity activity
    ) {
        this.requestId = requestId;
        this.authorizedAccountsOnly = authorizedAccountsOnly;
        this.activity = activity;
    }

    @Override
    public void onResult(GetCredentialResponse response) {
        FirebaseAuthService.handleCredentialResponse(requestId, response);
    }

    @Override
    public void onError(GetCredentialException exception) {
        // Errors for a request that was already finished or dropped are ignored.
        if (!FirebaseAuthService.isCurrentRequest(requestId)) return;
        if (exception instanceof GetCredentialCancellationException) {
            FirebaseAuthService.finishCancelled(requestId);
            return;
        }
        // Only the first pass retries, because the retry passes false; a missing credential on the
        // second pass falls through to an error.
        if (exception instanceof NoCredentialException && authorizedAccountsOnly) {
            activity.runOnUiThread(new GoogleSignInRetry(this));
            return;
        }
        Log.w(
                FirebaseAuthService.TAG,
                "Credential Manager failed: "
                        + exception.getClass().getSimpleName()
        );
        FirebaseAuthService.finishError(
                requestId,
                "FIREBASE_ERROR",
                "Unable to obtain a Google credential."
        );
    }
}
