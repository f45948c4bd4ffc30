// Stand-in for the Cocos2d-x engine's WebView helper (org.cocos2dx.lib): keeps the engine's WebViews in
// `webViews` over the layout `sLayout`, opens one as the engine does when the game asks, and prints and
// keeps each callback that would go to the game.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxWebViewHelper {
    private static final List<String> CALLBACKS = Collections.synchronizedList(new ArrayList<>());
    private static FrameLayout sLayout;
    private static SparseArray<WebView> webViews;
    private static int viewTag = 0;

    public Cocos2dxWebViewHelper(FrameLayout layout) {
        sLayout = layout;
        webViews = new SparseArray<>();
    }

    /** Opens a full-size WebView over the layout on the UI thread, as the engine does; returns its index at once. */
    public static int createWebView() {
        final int index = viewTag++;
        ((Activity) sLayout.getContext()).runOnUiThread(() -> {
            WebView webView = new WebView(sLayout.getContext());
            webViews.put(index, webView);
            sLayout.addView(webView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        });
        return index;
    }

    public static void _didFinishLoading(int index, String url) {
        record("_didFinishLoading", index, url);
    }

    public static void _didFailLoading(int index, String url) {
        record("_didFailLoading", index, url);
    }

    public static void _onJsCallback(int index, String message) {
        record("_onJsCallback", index, message);
    }

    /** The game lets every page load; false tells the WebView to go on loading. */
    public static boolean _shouldStartLoading(int index, String url) {
        record("_shouldStartLoading", index, url);
        return false;
    }

    /** Every callback so far, as "name(index, text)", oldest first. */
    public static List<String> callbacks() {
        synchronized (CALLBACKS) {
            return new ArrayList<>(CALLBACKS);
        }
    }

    private static void record(String name, int index, String text) {
        String call = name + "(" + index + ", " + text + ")";
        CALLBACKS.add(call);
        System.out.println("webview: " + call);
    }
}
