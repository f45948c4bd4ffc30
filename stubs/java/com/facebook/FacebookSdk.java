// Stand-in for the Facebook SDK's FacebookSdk (com.facebook, a sign-in service library); I() = isInitialized,
// P(Context) = sdkInitialize, j() = fullyInitialize.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static volatile Context applicationContext;

    public static boolean I() {
        return applicationContext != null;
    }

    public static void P(Context context) {
        applicationContext = context;
    }

    public static void j() {
        if (applicationContext == null) {
            throw new IllegalStateException("The Facebook SDK has not been initialized.");
        }
    }
}
