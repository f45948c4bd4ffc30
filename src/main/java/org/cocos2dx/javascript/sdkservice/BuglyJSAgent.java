/*
 * Bridges JavaScript calls to the CrashReport crash-reporting library through static methods that
 * share one BuglyParams cache guarded by LOCK. Values from configCrashReportParams, setUserId and
 * addUserValue are cached whenever they arrive; before initCrashReport they are only cached, and
 * initCrashReport copies them into the start-up strategy and then pushes them all to the library.
 * After initialization each setter also applies its value immediately. Exception reports, JS
 * messages and test crashes are dropped with a warning until initialization has succeeded.
 */
package org.cocos2dx.javascript.sdkservice;

import android.content.Context;
import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.service.SDKClass;

public class BuglyJSAgent extends SDKClass {

    private static final String TAG = "BuglyJSAgent";
    private static final Object LOCK = new Object();
    /**
     * Codes accepted by TestCrash and isSupportedCrashType; any other value is logged and ignored.
     */
    private static final int JAVA_CRASH_TEST_TYPE = 100;
    private static final int NATIVE_CRASH_TEST_TYPE = 101;
    private static final int ANR_CRASH_TEST_TYPE = 102;
    /**
     * Custom user-data keys under which the build number and app version code are sent.
     */
    private static final String BUILD_NUMBER_KEY = "buildNum";
    private static final String APP_VERSION_CODE_KEY = "appVersionCode";
    /**
     * Category passed to postException for every error sent through reportJSError.
     */
    static final int JS_EXCEPTION_CATEGORY = 6;
    /**
     * Higher values are more verbose; a message is reported only when its value is at most the
     * configured one.
     */
    public enum LogLevel {
        Off(0),
        Error(1),
        Warning(2),
        Info(3),
        Debug(4),
        Verbose(5);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        /**
         * Unknown numbers map to Off, for example 9 or -1, which turns message reporting off.
         */
        static LogLevel fromValue(int value) {
            for (LogLevel logLevel : LogLevel.values()) {
                if (logLevel.value == value) {
                    return logLevel;
                }
            }
            return Off;
        }
    }

    /**
     * Fields stay null until set and null fields are skipped when applied. userValues keeps
     * insertion order, so entries are replayed in the order added, and a repeated key keeps its
     * first position with the newest value.
     */
    private static final class BuglyParams {
        private String appVersion;
        private String buildNumber;
        private String deviceId;
        private String deviceModel;
        private String userId;
        private String appVersionCode;
        private String channel;
        private LogLevel logLevel = LogLevel.Off;
        private final Map<String, String> userValues = new LinkedHashMap<>();
    }

    private static final BuglyParams params = new BuglyParams();
    private static Context applicationContext;
    /**
     * Set once initCrashReport succeeds; nothing here clears it.
     */
    private static boolean initialized;

    static boolean isSupportedCrashType(int type) {
        return type == JAVA_CRASH_TEST_TYPE
                || type == NATIVE_CRASH_TEST_TYPE
                || type == ANR_CRASH_TEST_TYPE;
    }

    /**
     * Example: not initialized with appId "abc" gives true; already initialized, or a null or
     * empty appId, gives false.
     */
    static boolean shouldInitialize(boolean alreadyInitialized, String appId) {
        return !alreadyInitialized && appId != null && !appId.isEmpty();
    }

    /**
     * Example: configured Info (3) with a Warning (2) message passes; a Debug (4) message does
     * not; Off on either side blocks every message.
     */
    static boolean shouldReportMessage(LogLevel configuredLevel, LogLevel messageLevel) {
        return configuredLevel != null
                && messageLevel != null
                && configuredLevel != LogLevel.Off
                && messageLevel != LogLevel.Off
                && messageLevel.value <= configuredLevel.value;
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // A null context leaves any earlier cached context in place.
        if (context == null) {
            return;
        }

        synchronized (LOCK) {
            applicationContext = context.getApplicationContext();
        }
    }

    /**
     * Takes effect at most once per process; returns with only a warning when already initialized,
     * when appId is empty, or when no application context can be found. Runs under LOCK, so
     * parameter changes cannot interleave with it.
     */
    public static void initCrashReport(
            String appId,
            String channel,
            boolean debugLog,
            int logLevel
    ) {
        synchronized (LOCK) {
            if (!shouldInitialize(initialized, appId)) {
                if (initialized) {
                    Log.w(TAG, "Bugly is already initialized.");
                } else {
                    Log.w(TAG, "Bugly initialization ignored because appId is empty.");
                }
                return;
            }

            Context context = getApplicationContextLocked();
            if (context == null) {
                Log.w(TAG, "Bugly initialization ignored because application context is unavailable.");
                return;
            }

            applicationContext = context;
            // Must be set before applyStrategyLocked, which enables log upload from this level and
            // applies the channel. Both override any level or channel configured earlier.
            params.logLevel = LogLevel.fromValue(logLevel);
            params.channel = channel;

            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
            applyStrategyLocked(strategy);
            CrashReport.initCrashReport(context, appId, debugLog, strategy);

            // Must be set before applyRuntimeParamsLocked, which returns early while initialized
            // is false.
            initialized = true;
            applyRuntimeParamsLocked();
        }
    }

    public static void configCrashReportParams(
            String appVersion,
            String buildNum,
            String deviceId,
            String userId,
            String deviceModel,
            String appVersionCode,
            int logLevel
    ) {
        // Passes a null channel, which clears any cached channel until initCrashReport sets its
        // own.
        configCrashReportParams(
                appVersion,
                buildNum,
                deviceId,
                userId,
                deviceModel,
                appVersionCode,
                logLevel,
                null
        );
    }

    public static void configCrashReportParams(
            String appVersion,
            String buildNum,
            String deviceId,
            String userId,
            String deviceModel,
            String appVersionCode,
            int logLevel,
            String channel
    ) {
        // Every field is overwritten, including with null; a null field is then skipped when
        // applying, and nothing is sent to undo a value already pushed to the library.
        synchronized (LOCK) {
            params.appVersion = appVersion;
            params.buildNumber = buildNum;
            params.deviceId = deviceId;
            params.userId = userId;
            params.deviceModel = deviceModel;
            params.appVersionCode = appVersionCode;
            params.logLevel = LogLevel.fromValue(logLevel);
            params.channel = channel;
            applyRuntimeParamsLocked();
        }
    }

    public static void setUserId(String userId) {
        synchronized (LOCK) {
            params.userId = userId;
            // Before initialization the id is only cached; initCrashReport applies it later.
            if (initialized) {
                CrashReport.setUserId(userId);
            }
        }
    }

    public static void addUserValue(String key, String value) {
        // Null keys or values are rejected before taking the lock.
        if (key == null || value == null) {
            Log.w(TAG, "Bugly user data ignored because key or value is null.");
            return;
        }

        synchronized (LOCK) {
            // A repeated key overwrites the cached value, and every cached entry is replayed by
            // applyRuntimeParamsLocked.
            params.userValues.put(key, value);
            if (initialized) {
                CrashReport.putUserData(getApplicationContextLocked(), key, value);
            }
        }
    }

    public static void reportException(
            int category,
            String name,
            String reason,
            String stack
    ) {
        synchronized (LOCK) {
            if (!requireInitializedLocked("reportException")) {
                return;
            }
            CrashReport.postException(category, name, reason, stack, null);
        }
    }

    /**
     * The detail is the source, a newline, then the stack, with null parts written as empty
     * strings; for example source "main.js" and stack "at f" give "main.js\nat f". The message is
     * passed on unchanged.
     */
    public static void reportJSError(String source, String message, String stack) {
        StringBuilder detail = new StringBuilder();
        detail.append(safeString(source));
        detail.append("\n");
        detail.append(safeString(stack));
        reportException(JS_EXCEPTION_CATEGORY, "JavaScriptError", message, detail.toString());
    }

    public static void reportJSMessage(int logLevel, String tag, String message) {
        reportJSMessage(LogLevel.fromValue(logLevel), tag, message);
    }

    public static void reportJSMessage(LogLevel messageLevel, String tag, String message) {
        // The int overload never passes null, because fromValue turns unknown numbers into Off,
        // which shouldReportMessage then drops.
        if (messageLevel == null) {
            return;
        }

        synchronized (LOCK) {
            if (!requireInitializedLocked("reportJSMessage")) {
                return;
            }
            if (!shouldReportMessage(params.logLevel, messageLevel)) {
                return;
            }

            // Off falls to the default branch, though shouldReportMessage has already filtered it
            // out.
            switch (messageLevel) {
                case Error:
                    BuglyLog.e(tag, message);
                    break;
                case Warning:
                    BuglyLog.w(tag, message);
                    break;
                case Info:
                    BuglyLog.i(tag, message);
                    break;
                case Debug:
                    BuglyLog.d(tag, message);
                    break;
                case Verbose:
                    BuglyLog.v(tag, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Changes only the filter used by reportJSMessage; nothing is sent to the library.
     */
    public static void setLogLevel(int logLevel) {
        synchronized (LOCK) {
            params.logLevel = LogLevel.fromValue(logLevel);
        }
    }

    /**
     * Triggers the library's Java crash, native crash or ANR test for the matching code, only
     * after initialization.
     */
    public static void TestCrash(int type) {
        synchronized (LOCK) {
            if (!requireInitializedLocked("TestCrash")) {
                return;
            }

            switch (type) {
                case JAVA_CRASH_TEST_TYPE:
                    CrashReport.testJavaCrash();
                    break;
                case NATIVE_CRASH_TEST_TYPE:
                    CrashReport.testNativeCrash();
                    break;
                case ANR_CRASH_TEST_TYPE:
                    CrashReport.testANRCrash();
                    break;
                default:
                    Log.w(TAG, "Unsupported Bugly test crash type: " + type);
                    break;
            }
        }
    }

    /**
     * Prefers the context cached by init or initCrashReport, otherwise takes SDKWrapper's context
     * and returns its application context.
     */
    private static Context getApplicationContextLocked() {
        if (applicationContext != null) {
            return applicationContext;
        }

        Context context = SDKWrapper.getInstance().getContext();
        return context == null ? null : context.getApplicationContext();
    }

    private static boolean requireInitializedLocked(String action) {
        if (initialized) {
            return true;
        }

        Log.w(TAG, action + " ignored before Bugly initialization.");
        return false;
    }

    /**
     * User id and user data are not part of the strategy; applyRuntimeParamsLocked sends them
     * after initialization. Log upload is enabled for any level other than Off.
     */
    private static void applyStrategyLocked(CrashReport.UserStrategy strategy) {
        if (params.appVersion != null) {
            strategy.setAppVersion(params.appVersion);
        }
        if (params.channel != null) {
            strategy.setAppChannel(params.channel);
        }
        if (params.deviceId != null) {
            strategy.setDeviceID(params.deviceId);
        }
        if (params.deviceModel != null) {
            strategy.setDeviceModel(params.deviceModel);
        }
        strategy.setBuglyLogUpload(params.logLevel != LogLevel.Off);
    }

    /**
     * Sends every non-null cached value to the library, and does nothing before initialization.
     * Called after initCrashReport and on each configCrashReportParams, so all values are sent
     * again each time.
     */
    private static void applyRuntimeParamsLocked() {
        if (!initialized) {
            return;
        }

        Context context = getApplicationContextLocked();
        if (params.appVersion != null) {
            CrashReport.setAppVersion(context, params.appVersion);
        }
        if (params.channel != null) {
            CrashReport.setAppChannel(context, params.channel);
        }
        if (params.deviceId != null) {
            CrashReport.setDeviceId(context, params.deviceId);
        }
        if (params.deviceModel != null) {
            CrashReport.setDeviceModel(context, params.deviceModel);
        }
        if (params.userId != null) {
            CrashReport.setUserId(params.userId);
        }

        putUserDataLocked(context, BUILD_NUMBER_KEY, params.buildNumber);
        putUserDataLocked(context, APP_VERSION_CODE_KEY, params.appVersionCode);
        // Custom entries are sent after the two fixed keys, so a user value named buildNum or
        // appVersionCode is the one sent last.
        for (Map.Entry<String, String> entry : params.userValues.entrySet()) {
            CrashReport.putUserData(context, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Null values are skipped, so an unset build number or version code is never sent.
     */
    private static void putUserDataLocked(Context context, String key, String value) {
        if (value != null) {
            CrashReport.putUserData(context, key, value);
        }
    }

}
