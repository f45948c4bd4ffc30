// Stand-in for the Facebook SDK's FacebookSdk (com.facebook, a sign-in service library).
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static volatile Context applicationContext;

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * Stores even a null context, which the Facebook SDK rejects.
     */
    public static void sdkInitialize(Context context) {
        applicationContext = context;
    }

    public static void fullyInitialize() {
        if (applicationContext == null) {
            throw new IllegalStateException("The Facebook SDK has not been initialized.");
        }
    }
}
