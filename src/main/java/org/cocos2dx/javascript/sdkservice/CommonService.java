/*
 * Gives a Cocos script layer access to native Android features: a device info JSON string, a music
 * volume check, vibration, a modal custom dialog and a full-screen skip button overlay. The dialog
 * and the overlay each live in a group of static fields (host activity, Dialog window, content
 * view) that are built, reused or torn down only inside runOnUiThread tasks. openDialog and
 * openSkipBtn resolve the current AppActivity, check that it is usable, and then post their work
 * to its UI thread. User events from either view become a type and message pair that is posted to
 * the "common" channel through CocosMessageBridge, and onDestroy tears both views down.
 */
package org.cocos2dx.javascript.sdkservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bridge.CocosMessageBridge;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.javascript.ui.CocosVideoCompletionObserver;
import org.cocos2dx.javascript.ui.CustomDialog;
import org.cocos2dx.javascript.ui.SkipButtonOverlay;
import org.json.JSONObject;

public class CommonService extends SDKClass {
    private static final String TAG = "CommonService";
    /**
     * Requested durations are clamped into this range, so vibrate(1) runs for 5 ms and
     * vibrate(10000) runs for 5000 ms.
     */
    private static final int MIN_VIBRATION_DURATION_MS = 5;
    private static final int MAX_VIBRATION_DURATION_MS = 5000;

    /**
     * These three fields are always set together and cleared together; the activity is used to
     * detect a host change and to reach the UI thread in onDestroy.
     */
    private static AppActivity customDialogActivity;
    private static Dialog customDialogWindow;
    private static CustomDialog customDialog;
    /**
     * The skip button's activity, window and view follow the same all-or-nothing rule; the video
     * observer is cleared only by removeSkipButton.
     */
    private static AppActivity skipButtonActivity;
    private static Dialog skipButtonWindow;
    private static SkipButtonOverlay skipButton;
    private static CocosVideoCompletionObserver skipVideoObserver;

    private static boolean audioSetDefaultPlay() {
        Log.i(TAG, "unimplement interface audioSetDefaultPlay");
        return false;
    }

    private static boolean audioSetPlayAndRecord() {
        Log.i(TAG, "unimplement interface audioSetPlayAndRecord");
        return false;
    }

    /**
     * Does nothing when no AppActivity can be resolved. Removal tolerates fields that are already
     * null, so calling it with no button shown has no effect.
     */
    public static void closeSkipBtn() {
        Activity activity = getAppActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(CommonService::removeSkipButton);
    }

    /**
     * Cancelling the dialog (back key or outside touch) forwards to root.close(). The transparent
     * background and cleared dim flag leave only the content view drawn over the game.
     */
    private static Dialog createCustomDialogWindow(AppActivity activity, CustomDialog root) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                root.close();
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }

    /**
     * Gives the readable text sent as the result content, in Chinese for "clicked
     * confirm/cancel/close button". Any other event yields null, which postDialogEvent rejects.
     */
    static String dialogEventMessage(CustomDialog.Event e) {
        switch (e) {
            case CONFIRM:
                return "点击确认按钮";
            case CANCEL:
                return "点击取消按钮";
            case CLOSE:
                return "点击关闭按钮";
            default:
                return null;
        }
    }

    /**
     * Paired with dialogEventMessage; both must return non-null for an event to be posted.
     */
    static String dialogEventType(CustomDialog.Event e) {
        switch (e) {
            case CONFIRM:
                return "event_dialog_confirm";
            case CANCEL:
                return "event_dialog_cancel";
            case CLOSE:
                return "event_dialog_close";
            default:
                return null;
        }
    }

    /**
     * Acts only if owner is still the current dialog, so a late event from a replaced dialog
     * cannot dismiss a newer one. The fields are cleared before dismiss, and the cancel listener
     * is detached so the old window no longer reaches root.close().
     */
    private static void dismissCustomDialog(CustomDialog owner) {
        if (customDialog != owner) {
            return;
        }
        Dialog dialog = customDialogWindow;
        customDialog = null;
        customDialogWindow = null;
        customDialogActivity = null;
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            dialog.dismiss();
        }
    }

    /**
     * Prefers AppActivity's context and falls back to the SDKWrapper context; returns null when
     * neither is an AppActivity, for example an application context.
     */
    private static AppActivity getAppActivity() {
        Context context = AppActivity.getContext();
        if (!(context instanceof AppActivity)) {
            context = SDKWrapper.getInstance().getContext();
        }
        return context instanceof AppActivity ? (AppActivity) context : null;
    }

    /**
     * A null context, a null ANDROID_ID or a SecurityException all leave device_id as "".
     * LinkedHashMap keeps the JSON keys in insertion order: device_id, channel_abbr, os,
     * os_version, model, timezone, language.
     */
    public static String getDeviceInfo() {
        Context ctx = SDKWrapper.getInstance().getContext();
        String deviceId = "";
        if (ctx != null) {
            try {
                String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                deviceId = androidId == null ? "" : androidId;
            } catch (SecurityException e) {
                Log.w(TAG, "getDeviceInfo could not read ANDROID_ID.", e);
            }
        }

        Map<String, String> info = new LinkedHashMap<>();
        info.put("device_id", deviceId);
        info.put("channel_abbr", "monkey");
        info.put("os", "android");
        info.put("os_version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
        info.put("model", Build.MODEL != null ? Build.MODEL : "");
        info.put("timezone", TimeZone.getDefault().getID());
        info.put("language", Locale.getDefault().toLanguageTag());

        return new JSONObject(info).toString();
    }

    private static boolean isActivityUsable(AppActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Checks only the music stream. It returns false when the context or the audio service is
     * missing, so "unknown" reads the same as "audible".
     */
    public static boolean isVolumeZero() {
        Context ctx = SDKWrapper.getInstance().getContext();
        if (ctx == null) {
            Log.w(TAG, "isVolumeZero unavailable before SDKWrapper is initialized.");
            return false;
        }
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Log.w(TAG, "isVolumeZero unavailable because the audio service is missing.");
            return false;
        }
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * The activity is checked once before posting and again on the UI thread, because it may
     * finish in between.
     */
    public static void openDialog(final String title, final String content, final String confirm, final String cancel, final String style) {
        final AppActivity activity = getAppActivity();
        if (!isActivityUsable(activity)) {
                    Log.w(TAG, "OpenDialog ignored before AppActivity is ready.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity currentActivity = activity;
                if (!isActivityUsable(currentActivity)) {
                    Log.w(TAG, "OpenDialog ignored because AppActivity is no longer usable.");
                    return;
                }

                // The existing window is reused only for the same host with every piece present;
                // otherwise the old one is torn down and all three fields are rebuilt.
                if (shouldReplaceDialogForHost(customDialogActivity, currentActivity) ||
                        customDialog == null || customDialogWindow == null) {
                    removeCustomDialog();
                    customDialog = new CustomDialog(currentActivity);
                    customDialogActivity = currentActivity;
                    customDialogWindow = createCustomDialogWindow(currentActivity, customDialog);
                }
                CustomDialog dialog = customDialog;
                // A new listener is attached on each call. It captures this call's dialog, so
                // dismissCustomDialog ignores events coming from an instance that has since been
                // replaced.
                dialog.configure(style, title, content, confirm, cancel, new CustomDialog.Listener() {
                    @Override
                    public void onEvent(CustomDialog.Event e) {
                        // State is cleared before the event is posted, so an openDialog made in
                        // response builds a fresh dialog rather than reusing the closing one.
                        dismissCustomDialog(dialog);
                        postDialogEvent(e);
                    }
                });
                // Runs after configure. Showing an already visible window skips show() but still
                // resets its layout.
                showCustomDialogWindow(customDialogWindow);
            }
        });
    }

    public static void openSkipBtn(String imageName) {
        final AppActivity activity = getAppActivity();
        if (!isActivityUsable(activity)) {
            Log.w(TAG, "OpenSkipBtn ignored before AppActivity is ready.");
            return;
        }
        Log.w(TAG, "OpenSkipBtn when AppActivity is ready with style:"+ imageName);

        activity.runOnUiThread(() -> {
            AppActivity currentActivity = activity;
            if (!isActivityUsable(currentActivity)) {
                Log.w(TAG, "OpenSkipBtn ignored because AppActivity is no longer usable.");
                return;
            }

            // Rebuild rule: a different host or any missing piece discards the current overlay and
            // creates a new window and view.
            if (skipButtonActivity != currentActivity || skipButton == null || skipButtonWindow == null) {
                removeSkipButton();
                skipButton = new SkipButtonOverlay(currentActivity);
                skipButtonActivity = currentActivity;
                skipButtonWindow = new Dialog(currentActivity);
                skipButtonWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
                skipButtonWindow.setContentView(skipButton);
                SkipButtonOverlay overlay = skipButton;
                // overlay.cancel() always runs, but teardown happens only if this overlay is still
                // the current one.
                skipButtonWindow.setOnCancelListener(dialog -> {
                    overlay.cancel();
                    if (skipButton == overlay) {
                        removeSkipButton();
                    }
                });

                Window window = skipButtonWindow.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    // Drawing without layout limits and copying the activity's system UI flags let
                    // the overlay cover the same full-screen area as the game window.
                    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    window.getDecorView().setSystemUiVisibility(
                            currentActivity.getWindow().getDecorView().getSystemUiVisibility()
                    );
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        // Let the overlay extend into the display cutout area.
                        WindowManager.LayoutParams params = window.getAttributes();
                        DisplayCutoutUtil.setDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                        window.setAttributes(params);
                    }
                }
            }

            SkipButtonOverlay overlay = skipButton;
            // Events from a replaced overlay are dropped. CANCEL keeps the button on screen, and
            // every other event removes it; either way the event is posted. For example, CONFIRM
            // removes the button and then posts "event_dialog_confirm".
            overlay.configure(imageName, e -> {
                if (skipButton != overlay) {
                    return;
                }
                if (e != CustomDialog.Event.CANCEL) {
                    removeSkipButton();
                }
                postDialogEvent(e);
            });
            // Created only while null. removeSkipButton nulls it together with skipButton, so a
            // rebuilt overlay gets a fresh observer, while a reused overlay keeps the observer
            // already bound to it.
            if (skipVideoObserver == null) {
                skipVideoObserver = new CocosVideoCompletionObserver(currentActivity.getWindow().getDecorView(), () -> {
                    if (skipButton == overlay) {
                        removeSkipButton();
                    }
                });
            }

            showCustomDialogWindow(skipButtonWindow);
            // Requests insets again now that the window is shown, so the overlay lays out against
            // the cutout and system bars.
            overlay.requestApplyInsets();
        });
    }

    /**
     * Every posted event carries result code 0. An event without a type or message is logged and
     * not posted.
     */
    private static void postDialogEvent(CustomDialog.Event e) {
        String type = dialogEventType(e);
        String content = dialogEventMessage(e);
        if (type == null || content == null) {
            Log.w(TAG, "Unsupported dialog event: " + e);
            return;
        }
        CocosMessageBridge.postMessage("common", type, CocosMessageBridge.createResult(0, content));
    }

    /**
     * Unlike dismissCustomDialog, this first clears the view's completion, because it is used for
     * replacement and shutdown rather than for a user event. The fields are nulled before dismiss.
     */
    private static void removeCustomDialog() {
        CustomDialog dialogToCancel = customDialog;
        if (dialogToCancel != null) {
            dialogToCancel.clearCompletion();
        }
        Dialog dialogToDismiss = customDialogWindow;
        customDialog = null;
        customDialogWindow = null;
        customDialogActivity = null;
        if (dialogToDismiss != null) {
            dialogToDismiss.setOnCancelListener(null);
            dialogToDismiss.dismiss();
        }
    }

    /**
     * Order matters: the observer is closed first, then the overlay's completion is cleared, then
     * the window is dismissed. Each step is skipped when its field is already null.
     */
    private static void removeSkipButton() {
        CocosVideoCompletionObserver completionObserver = skipVideoObserver;
        if (completionObserver != null) {
            completionObserver.close();
            skipVideoObserver = null;
        }

        SkipButtonOverlay button = skipButton;
        if (button != null) {
            button.clearCompletion();
        }

        Dialog dialog = skipButtonWindow;
        skipButton = null;
        skipButtonWindow = null;
        skipButtonActivity = null;
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            dialog.dismiss();
        }
    }

    /**
     * The window is sized after show() on every call so that it fills the screen, including when
     * it was already showing.
     */
    private static void showCustomDialogWindow(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The clamp uses min, then max, so negative or zero input becomes the minimum. For example,
     * -100 gives min(-100, 5000) = -100, then max(5, -100) = 5 ms. A missing context, service or
     * vibrator skips vibration.
     */
    private static void vibrate(int milliseconds) {
        Context ctx = SDKWrapper.getInstance().getContext();
        if (ctx == null) {
            return;
        }
        int duration = Math.max(MIN_VIBRATION_DURATION_MS, Math.min(milliseconds, MAX_VIBRATION_DURATION_MS));
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // API 26 and later use a one-shot VibrationEffect at default amplitude; older releases use
        // the long-duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            @SuppressWarnings("deprecation")
            Vibrator legacyVibrator = vibrator;
            legacyVibrator.vibrate(duration);
        }
    }

    /**
     * Skip button removal is posted only when a host is recorded. Because the dialog fields are
     * set and cleared together, a null dialog host means there is nothing to dismiss, so
     * removeCustomDialog runs directly on the calling thread.
     */
    @Override
    public void onDestroy() {
        Activity skipButtonHost = skipButtonActivity;
        if (skipButtonHost != null) {
            skipButtonHost.runOnUiThread(CommonService::removeSkipButton);
        }

        Activity dialogHost = customDialogActivity;
        if (dialogHost == null) {
            removeCustomDialog();
            return;
        }
        dialogHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeCustomDialog();
            }
        });
    }

    /**
     * Compares by identity, not equals; a null cached host against any real activity counts as a
     * change.
     */
    static boolean shouldReplaceDialogForHost(Object cachedHost, Object activeHost) {
        return cachedHost != activeHost;
    }
}
