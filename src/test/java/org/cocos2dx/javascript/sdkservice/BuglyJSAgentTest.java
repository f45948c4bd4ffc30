/*
 * Drives BuglyJSAgent through the game's call strings and checks, through CrashReport's recorded
 * calls, what reaches crash reporting. Tests run in name order because the agent's initialized
 * state lasts for the JVM: t1 runs before any init and t2 makes the real one. Later tests call
 * initOnce, which inits only when run alone and always clears what was recorded. Each test starts
 * a fresh Launcher and clears earlier reports.
 */
package org.cocos2dx.javascript.sdkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import launcher.Launcher;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** BuglyJSAgent keeps `initialized` for the JVM's life: t1 runs before any init, t2 makes the one init. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuglyJSAgentTest {
    private static final String BJ = "call org/cocos2dx/javascript/sdkservice/BuglyJSAgent ";
    /**
     * The eight-argument form of configCrashReportParams, ending in a String after the int.
     */
    private static final String CONFIG8 = BJ + "configCrashReportParams "
            + "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            + "Ljava/lang/String;ILjava/lang/String;)V ";
    /**
     * Arguments after the signature are the app id, channel, debug flag and log level.
     */
    private static final String INIT = BJ + "initCrashReport (Ljava/lang/String;Ljava/lang/String;ZI)V ";
    private Launcher app;

    @Before
    public void start() {
        app = Launcher.start();
        CrashReport.clearReports();
    }

    /** Inits when t2 has not (a test run alone); ignored after t2. */
    private void initOnce() throws Exception {
        app.run(INIT + "app-1 ch true 4");
        // Clears whatever an init recorded so the test sees only its own calls.
        CrashReport.clearReports();
    }

    @Test
    public void t1_beforeInitEverythingIsDroppedAndAnEmptyAppIdDoesNotInit() throws Exception {
        // Each call, and the init with an empty app id, comes before a working init, so none is
        // recorded and the last message is still dropped.
        app.runAll(BJ + "setUserId (Ljava/lang/String;)V early\n"
                + BJ + "reportException (ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V 4 E r s\n"
                + BJ + "reportJSError (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V a.js m s\n"
                + BJ + "reportJSMessage (ILjava/lang/String;Ljava/lang/String;)V 1 tag m\n"
                + BJ + "TestCrash (I)V 100\n"
                + INIT + "\"\" ch true 5\n"
                + BJ + "reportJSMessage (ILjava/lang/String;Ljava/lang/String;)V 1 tag m");
        assertEquals(Collections.emptyList(), CrashReport.reports());
    }

    @Test
    public void t2_initOnceAppliesCachedValuesInOrderThenPushesLaterOnes() throws Exception {
        // Config and user values given before init are cached; init with app-1 applies them, and
        // the second init with app-2 is ignored.
        app.runAll(CONFIG8 + "1.2.3 45 dev-1 user-1 Pixel 123 3 store\n"
                + BJ + "addUserValue (Ljava/lang/String;Ljava/lang/String;)V level 7\n"
                + INIT + "app-1 ch true 4\n"
                + INIT + "app-2 ch false 1\n"
                + BJ + "setUserId (Ljava/lang/String;)V user-2\n"
                + BJ + "addUserValue (Ljava/lang/String;Ljava/lang/String;)V level 8\n"
                + BJ + "configCrashReportParams (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V 2.0 46 dev-1 user-3 Pixel 124 3");
        // The cached values follow the init in a fixed order, then later calls go through at once.
        // The seven-argument config resends version, device id, model, user and build values and
        // the stored level=8, but no channel.
        assertEquals(Arrays.asList(
                "initCrashReport app-1 debug=true [appVersion=1.2.3, appChannel=ch, deviceID=dev-1,"
                        + " deviceModel=Pixel, buglyLogUpload=true]",
                "setAppVersion 1.2.3", "setAppChannel ch", "setDeviceId dev-1", "setDeviceModel Pixel",
                "setUserId user-1", "putUserData buildNum=45", "putUserData appVersionCode=123",
                "putUserData level=7",
                "setUserId user-2", "putUserData level=8",
                "setAppVersion 2.0", "setDeviceId dev-1", "setDeviceModel Pixel", "setUserId user-3",
                "putUserData buildNum=46", "putUserData appVersionCode=124", "putUserData level=8"),
                CrashReport.reports());
    }

    @Test
    public void t3_exceptionsArePostedWithTheirCategory() throws Exception {
        initOnce();
        // reportException posts with its given category 4; reportJSError posts with category 6,
        // joining file and stack with a newline.
        app.runAll(BJ + "reportException (ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V 4 TypeError bad at:1\n"
                + BJ + "reportJSError (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V main.js boom f@2");
        // Passed through call so the stack is a real null; the posted text then ends with the file
        // and a bare newline.
        app.call("org/cocos2dx/javascript/sdkservice/BuglyJSAgent", "reportJSError",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "a.js", "m", null);
        assertEquals(Arrays.asList("postException 4 TypeError: bad | at:1",
                "postException 6 JavaScriptError: boom | main.js\nf@2",
                "postException 6 JavaScriptError: m | a.js\n"), CrashReport.reports());
    }

    @Test
    public void t4_messagesPassTheConfiguredLevelOnly() throws Exception {
        initOnce();
        String msg = BJ + "reportJSMessage (ILjava/lang/String;Ljava/lang/String;)V ";
        // One message at each level from 0 to 5 and at 7.
        String levels = msg + "0 t off\n" + msg + "1 t e\n" + msg + "2 t w\n" + msg + "3 t i\n"
                + msg + "4 t d\n" + msg + "5 t v\n" + msg + "7 t x\n";
        // At level 2 only e and w pass; at 5 levels 1 to 5 pass; at 7 nothing passes, and level 0
        // or 7 messages never do.
        app.runAll(BJ + "setLogLevel (I)V 2\n" + levels + BJ + "setLogLevel (I)V 5\n" + levels
                + BJ + "setLogLevel (I)V 7\n" + levels);
        assertEquals(Arrays.asList("BuglyLog.e t: e", "BuglyLog.w t: w",
                "BuglyLog.e t: e", "BuglyLog.w t: w", "BuglyLog.i t: i", "BuglyLog.d t: d", "BuglyLog.v t: v"),
                CrashReport.reports());
    }

    @Test
    public void t5_testCrashTypes() throws Exception {
        initOnce();
        // 101 and 102 record native and ANR test crashes; 7 records nothing.
        app.runAll(BJ + "TestCrash (I)V 101\n" + BJ + "TestCrash (I)V 102\n" + BJ + "TestCrash (I)V 7");
        try {
            app.run(BJ + "TestCrash (I)V 100");
            fail("no Java crash");
        } catch (ExecutionException e) {
            // The Java crash arrives wrapped twice, so the RuntimeException is the cause of the
            // ExecutionException's cause.
            assertTrue(String.valueOf(e.getCause().getCause()), e.getCause().getCause() instanceof RuntimeException);
        }
        // testJavaCrash is recorded even though the call then throws.
        assertEquals(Arrays.asList("testNativeCrash", "testANRCrash", "testJavaCrash"), CrashReport.reports());
    }
}
