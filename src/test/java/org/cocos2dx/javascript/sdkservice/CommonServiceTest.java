/*
 * Drives CommonService through launcher command lines and direct calls, then checks the resulting
 * views, JS messages and system services. Each test starts its own launcher. Dialog tests take the
 * latest dialog from Robolectric's ShadowDialog and walk its view tree with the depth-first
 * helpers at the bottom, while expect checks the "type" field of each JS message a command
 * printed. Device info, volume, audio mode and vibration are read back from the emulated Settings,
 * AudioManager and Vibrator, and the button-style parser is checked without an app.
 */
package org.cocos2dx.javascript.sdkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import launcher.Launcher;
import org.cocos2dx.javascript.ui.CustomDialog;
import org.cocos2dx.javascript.ui.CustomDialog.ButtonStyle;
import org.cocos2dx.javascript.ui.SkipButtonOverlay;
import org.cocos2dx.lib.Cocos2dxVideoView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonServiceTest {
    /**
     * Slash-separated class name passed to app.call, used where the test reads the returned value.
     */
    private static final String CS_CLASS = "org/cocos2dx/javascript/sdkservice/CommonService";
    /**
     * Prefix of a launcher call line; the method name, JNI signature and arguments follow it.
     */
    private static final String CS = "call org/cocos2dx/javascript/sdkservice/CommonService ";
    /**
     * The fifth, style argument is left off, so each use appends its own quoted style, such as ""
     * or "onlyConfirm_1".
     */
    private static final String OPEN_DIALOG = CS + "openDialog (Ljava/lang/String;Ljava/lang/String;"
            + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V \"Title\" \"Body\" \"OK\" \"No\" ";
    /**
     * The string argument picks the button image and is appended unquoted, as nosuch or default.
     */
    private static final String OPEN_SKIP = CS + "openSkipBtn (Ljava/lang/String;)V ";

    @Test
    public void dialogShowsItsTextsAndEachWayOutPostsItsEvent() throws Exception {
        Launcher app = Launcher.start();
        app.run(OPEN_DIALOG + "\"\"");
        // Texts come in depth-first view order, so this also pins the layout: title, the ×
        // control, body, then No before OK. An empty style shows both buttons.
        assertEquals(Arrays.asList("Title", "×", "Body", "No", "OK"), texts(ShadowDialog.getLatestDialog()));
        // Clicking OK must print exactly one JS line: a postMessage2Cocos call whose escaped JSON
        // has service common, type event_dialog_confirm and code 0.
        assertEquals(Arrays.asList("js: cc.CCSDKToJSManager.getInstance().postMessage2Cocos(\"{\\\"service\\\":\\\"common\\\","
                + "\\\"type\\\":\\\"event_dialog_confirm\\\",\\\"data\\\":{\\\"code\\\":0,\\\"message\\\":\\\"点击确认按钮\\\"}}\")"),
                app.run("click OK"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The fifth argument picks the buttons; ×, Cancel, a tap outside the panel and Back close it too.
        app.run(OPEN_DIALOG + "\"onlyConfirm_1\"");
        // With onlyConfirm_1 only the text before the underscore counts, so the No button is gone.
        assertEquals(Arrays.asList("Title", "×", "Body", "OK"), texts(ShadowDialog.getLatestDialog()));
        expect(app.run("click ×"), "event_dialog_close");
        app.run(OPEN_DIALOG + "\"\"");
        expect(app.run("click No"), "event_dialog_cancel");
        app.run(OPEN_DIALOG + "\"\"");
        // The first CustomDialog view under the decor view is clicked, which closes the dialog the
        // way a tap outside the panel does.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CustomDialog.class).performClick();
        // The click does not print the close event itself, so a "wait 0" step is run to collect
        // it.
        expect(app.run("wait 0"), "event_dialog_close");
        app.run(OPEN_DIALOG + "\"\"");
        ShadowDialog.getLatestDialog().onBackPressed();
        expect(app.run("wait 0"), "event_dialog_close");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void skipButtonConfirmsOrCancelsAndGoesWithTheVideo() throws Exception {
        Launcher app = Launcher.start();
        // An unknown image name still opens the overlay, with a 100-pixel-wide bitmap.
        app.run(OPEN_SKIP + "nosuch");
        Dialog window = ShadowDialog.getLatestDialog();
        SkipButtonOverlay overlay = find(window.getWindow().getDecorView(), SkipButtonOverlay.class);
        ImageView button = (ImageView) overlay.getChildAt(0);
        assertEquals(100, ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
        app.run(OPEN_SKIP + "default");
        // Opening again with default changes the bitmap of the same ImageView to 132 pixels wide,
        // so the earlier window and button are reused.
        assertEquals(132, ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth());

        // Clicking the overlay itself posts event_dialog_cancel and leaves the window showing;
        // only the button labelled 跳过 confirms and closes it.
        overlay.performClick();
        expect(app.run("wait 0"), "event_dialog_cancel");
        assertTrue(window.isShowing());
        expect(app.run("click 跳过"), "event_dialog_confirm");
        assertFalse(window.isShowing());

        app.run(OPEN_SKIP + "default");
        ShadowDialog.getLatestDialog().onBackPressed();
        expect(app.run("wait 0"), "event_dialog_cancel");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        app.run(OPEN_SKIP + "default");
        // closeSkipBtn is void, so the launcher prints ret: null, and the window must be closed
        // afterwards.
        assertEquals(Arrays.asList("ret: null"), app.run(CS + "closeSkipBtn ()V"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A video the engine plays: its completion takes the button away, and the engine still hears it.
        List<Integer> heard = new ArrayList<>();
        // The video view is added to the GL surface view's parent, and its listener records each
        // event it is sent.
        Cocos2dxVideoView video = new Cocos2dxVideoView(app.activity(), 7);
        video.setVideoViewEventListener((tag, event) -> heard.add(event));
        ((FrameLayout) app.activity().getGLSurfaceView().getParent()).addView(video);
        app.run(OPEN_SKIP + "default");
        // Event 3 must still reach the game's listener exactly once and print no JS message, and
        // it must close the skip button's window.
        video.sendEvent(3);
        expect(app.run("wait 0"));
        assertEquals(Arrays.asList(3), heard);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deviceInfoVolumeAndAudioModeCalls() throws Exception {
        Launcher app = Launcher.start();
        Context context = app.activity();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // ANDROID_ID is set so that device_id is known; the other fields come from Build, the
        // default time zone and the default locale, and channel_abbr must be monkey. Escaped
        // slashes are turned back first, so a zone ID such as Europe/Paris matches whether or not
        // the JSON escaped it.
        assertEquals("{\"device_id\":\"a1b2\",\"channel_abbr\":\"monkey\",\"os\":\"android\",\"os_version\":\""
                + Build.VERSION.RELEASE + "\",\"model\":\"" + Build.MODEL + "\",\"timezone\":\""
                + TimeZone.getDefault().getID() + "\",\"language\":\"" + Locale.getDefault().toLanguageTag() + "\"}",
                ((String) app.call(CS_CLASS, "getDeviceInfo", "()Ljava/lang/String;")).replace("\\/", "/"));

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // isVolumeZero follows the music stream: volume 0 gives true, and volume 3 gives false.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertEquals(true, app.call(CS_CLASS, "isVolumeZero", "()Z"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertEquals(false, app.call(CS_CLASS, "isVolumeZero", "()Z"));

        // Both audio-mode calls return false in this environment.
        assertEquals(false, app.call(CS_CLASS, "audioSetDefaultPlay", "()Z"));
        assertEquals(false, app.call(CS_CLASS, "audioSetPlayAndRecord", "()Z"));
    }

    @Test
    public void vibrationIsClampedTo5Through5000Ms() throws Exception {
        Launcher app = Launcher.start();
        Vibrator vibrator = (Vibrator) app.activity().getSystemService(Context.VIBRATOR_SERVICE);
        // Each pair is the requested and then the expected milliseconds: -20 is raised to 5, 250
        // passes unchanged, and 10000 is cut to 5000.
        for (int[] ms : new int[][] {{-20, 5}, {250, 250}, {10000, 5000}}) {
            app.call(CS_CLASS, "vibrate", "(I)V", String.valueOf(ms[0]));
            assertEquals(ms[1], shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void buttonStyleIsReadFromTheTextBeforeTheFirstUnderscore() {
        // The text before the first underscore is compared ignoring case and must match a style
        // name exactly. So onlyCancel_x gives ONLY_CANCEL and ONLYCONFIRM gives ONLY_CONFIRM,
        // while only_cancel (prefix only), onlyConfirmed and null fall back to BOTH.
        assertEquals(ButtonStyle.ONLY_CANCEL, CustomDialog.buttonStyleFromStyle("onlyCancel_x"));
        assertEquals(ButtonStyle.ONLY_CONFIRM, CustomDialog.buttonStyleFromStyle("ONLYCONFIRM"));
        assertEquals(ButtonStyle.BOTH, CustomDialog.buttonStyleFromStyle("only_cancel"));
        assertEquals(ButtonStyle.BOTH, CustomDialog.buttonStyleFromStyle("onlyConfirmed"));
        assertEquals(ButtonStyle.BOTH, CustomDialog.buttonStyleFromStyle(null));
    }

    /**
     * Asserts one message per given type, in order, each holding the escaped "type":"..." pair;
     * with no types it asserts that nothing was printed.
     */
    private static void expect(List<String> js, String... types) {
        assertEquals(js.toString(), types.length, js.size());
        for (int i = 0; i < types.length; i++) {
            assertTrue(js.get(i), js.get(i).contains("\\\"type\\\":\\\"" + types[i] + "\\\""));
        }
    }

    /**
     * Gathers the text of each TextView under the dialog's decor view in pre-order, so a parent
     * comes before its children and siblings keep child order.
     */
    private static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * view of the given type, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
