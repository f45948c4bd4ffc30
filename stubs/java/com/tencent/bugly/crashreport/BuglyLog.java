// Stand-in for Bugly's BuglyLog (com.tencent.bugly.crashreport, a crash-report SDK): each line goes to
// CrashReport's kept reports with its level.
package com.tencent.bugly.crashreport;

public class BuglyLog {
    public static void e(String tag, String msg) {
        CrashReport.report("BuglyLog.e " + tag + ": " + msg);
    }

    public static void w(String tag, String msg) {
        CrashReport.report("BuglyLog.w " + tag + ": " + msg);
    }

    public static void i(String tag, String msg) {
        CrashReport.report("BuglyLog.i " + tag + ": " + msg);
    }

    public static void d(String tag, String msg) {
        CrashReport.report("BuglyLog.d " + tag + ": " + msg);
    }

    public static void v(String tag, String msg) {
        CrashReport.report("BuglyLog.v " + tag + ": " + msg);
    }
}
