/*
 * Smoke test: starts the app and sends one bridge call line through Launcher.run. It expects a
 * 'ret:' line holding device info JSON with os set to android.
 */
package launcher;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startedAppAnswersGetDeviceInfo() throws Exception {
        List<String> out = Launcher.start().run(
                "call org/cocos2dx/javascript/sdkservice/CommonService getDeviceInfo ()Ljava/lang/String;");
        // The printed output is the failure message, so a failed check shows what came back.
        assertTrue(out.toString(), out.get(0).startsWith("ret: {") && out.get(0).contains("\"os\":\"android\""));
    }
}
