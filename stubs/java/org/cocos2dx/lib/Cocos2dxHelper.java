// Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib): only the package name the app reads.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static String sPackageName;

    public static void init(Activity activity) {
        sPackageName = activity.getApplicationInfo().packageName;
    }

    public static String getPackageName() {
        return sPackageName;
    }
}
