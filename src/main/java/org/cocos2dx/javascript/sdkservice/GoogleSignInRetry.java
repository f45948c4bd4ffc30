/*
 * Reruns the Google sign-in for the callback's request and activity with the authorized-accounts
 * filter turned off.
 */
package org.cocos2dx.javascript.sdkservice;

final class GoogleSignInRetry implements Runnable {
    final GoogleSignInCallback callback;

    GoogleSignInRetry(GoogleSignInCallback callback) { this.callback = callback; }

    @Override
    public void run() {
        FirebaseAuthService.startGoogleSignIn(
                callback.activity,
                callback.requestId,
                false
        );
    }
}
