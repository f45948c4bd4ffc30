// Stand-in for Bugly's CrashReport (com.tencent.bugly.crashreport, a crash-report SDK that reaches its own servers):
// keeps each call it is given as one line, in order, and logs it; testJavaCrash throws as the real one does.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Nothing reaches Bugly's servers; UserStrategy's settings only show up as text in the
 * initCrashReport line.
 */
public class CrashReport {
    private static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<>());

    public static class UserStrategy {
        private final List<String> settings = new ArrayList<>();

        public UserStrategy(Context context) {
        }

        public void setAppVersion(String appVersion) {
            settings.add("appVersion=" + appVersion);
        }

        public void setAppChannel(String appChannel) {
            settings.add("appChannel=" + appChannel);
        }

        public void setDeviceID(String deviceId) {
            settings.add("deviceID=" + deviceId);
        }

        public void setDeviceModel(String deviceModel) {
            settings.add("deviceModel=" + deviceModel);
        }

        public void setBuglyLogUpload(boolean upload) {
            settings.add("buglyLogUpload=" + upload);
        }

        @Override
        public String toString() {
            return settings.toString();
        }
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        report("initCrashReport " + appId + " debug=" + isDebug + " " + strategy);
    }

    public static void setAppVersion(Context context, String appVersion) {
        report("setAppVersion " + appVersion);
    }

    public static void setAppChannel(Context context, String appChannel) {
        report("setAppChannel " + appChannel);
    }

    public static void setDeviceId(Context context, String deviceId) {
        report("setDeviceId " + deviceId);
    }

    public static void setDeviceModel(Context context, String deviceModel) {
        report("setDeviceModel " + deviceModel);
    }

    public static void setUserId(String userId) {
        report("setUserId " + userId);
    }

    public static void putUserData(Context context, String key, String value) {
        report("putUserData " + key + "=" + value);
    }

    /**
     * Unlike Bugly, extraInfo is dropped: it never appears in the kept line.
     */
    public static void postException(int category, String errorType, String errorMsg, String stack,
                                     Map<String, String> extraInfo) {
        report("postException " + category + " " + errorType + ": " + errorMsg + " | " + stack);
    }

    public static void testJavaCrash() {
        report("testJavaCrash");
        throw new RuntimeException("Bugly stand-in: test Java crash");
    }

    /**
     * Bugly's version causes a native crash; this one only records the call and returns.
     */
    public static void testNativeCrash() {
        report("testNativeCrash");
    }

    /**
     * Bugly's version makes the app stop responding; this one only records the call.
     */
    public static void testANRCrash() {
        report("testANRCrash");
    }

    static void report(String line) {
        REPORTS.add(line);
        Log.i("CrashReport", line);
    }

    /** Every call received so far, oldest first. */
    public static List<String> reports() {
        synchronized (REPORTS) {
            return new ArrayList<>(REPORTS);
        }
    }

    /** Forgets the calls received so far. */
    public static void clearReports() {
        REPORTS.clear();
    }
}
