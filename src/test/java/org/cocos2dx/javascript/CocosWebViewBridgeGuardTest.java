/*
 * Drives the WebView bridge guard through the running game under Robolectric. Bridge URLs must
 * reach the game as callbacks while other pages ask the game before they load. An autoplay policy
 * must configure WebViews the engine creates later, and a backdrop view must follow whether
 * orientation blocks them. A static check covers how URL schemes are matched.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.List;

import launcher.Launcher;
import org.cocos2dx.lib.Cocos2dxWebViewHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CocosWebViewBridgeGuardTest {
    /**
     * Slash-separated class name, the form Launcher.run and Launcher.call take.
     */
    private static final String GUARD = "org/cocos2dx/javascript/CocosWebViewBridgeGuard";

    @Test
    public void bridgeUrlsReachTheGameOnTheGlThreadAndOthersAskIt() throws Exception {
        Launcher app = Launcher.start();
        // The game opens the WebView from the GL thread; the engine makes it on the UI thread.
        String id = app.run("call org/cocos2dx/lib/Cocos2dxWebViewHelper createWebView ()I").get(0).substring(5);
        // The scheme is registered with spaces and capitals; the pages below use it in lower case.
        assertEquals(Arrays.asList("ret: 1"), app.run("call " + GUARD + " install (Ljava/lang/String;)I \" MyGame \""));
        // Callbacks from earlier activity are skipped so only the four from these pages are
        // compared.
        int seen = Cocos2dxWebViewHelper.callbacks().size();

        app.run("page mygame://pay?x=1");
        // Only MyGame was installed, yet tkracing also reaches the game as a callback.
        app.run("page tkracing://go");
        // The UI thread waits for the game's answer on the GL thread; the stand-in lets the page load.
        app.run("page http://127.0.0.1:8080/game/");
        assertEquals("http://127.0.0.1:8080/game/", shadowOf(webViewIn(layout(app))).getLastLoadedUrl());
        // Bridge URLs give one _onJsCallback each; the ordinary page gives _shouldStartLoading
        // then _didFinishLoading.
        assertEquals(Arrays.asList("_onJsCallback(" + id + ", mygame://pay?x=1)", "_onJsCallback(" + id + ", tkracing://go)",
                "_shouldStartLoading(" + id + ", http://127.0.0.1:8080/game/)",
                "_didFinishLoading(" + id + ", http://127.0.0.1:8080/game/)"),
                Cocos2dxWebViewHelper.callbacks().subList(seen, seen + 4));
    }

    @Test
    public void autoplayPolicyConfiguresWebViewsAndBackdropFollowsBlocking() throws Exception {
        Launcher app = Launcher.start();
        FrameLayout layout = layout(app);
        assertEquals(0, app.call(GUARD, "installMediaPlaybackAutoplayPolicy", "()I"));
        app.pump(0);
        // The backdrop is the layout's second child; it stays invisible while no WebView is shown.
        View backdrop = layout.getChildAt(1);
        assertEquals(View.INVISIBLE, backdrop.getVisibility());

        // A WebView the engine opens later is configured by the layout's listener.
        Cocos2dxWebViewHelper.createWebView();
        // The newest WebView is the layout's last child.
        WebView webView = webViewIn(layout);
        // Robolectric's WebView keeps no frame of its own: give it the one a full-size layout gives.
        webView.setRight(layout.getWidth());
        webView.setBottom(layout.getHeight());
        // Pumping lets the layout's listener apply the policy to the WebView before its settings
        // are read.
        app.pump(50);
        // The policy lifts the user-gesture requirement for media and keeps text zoom at 100.
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(View.VISIBLE, backdrop.getVisibility());

        app.call(GUARD, "setWebViewsBlockedByOrientation", "(Z)V", "true");
        app.pump(50);
        // Blocking hides the WebView as GONE and the backdrop as INVISIBLE; unblocking restores
        // both to VISIBLE.
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.INVISIBLE, backdrop.getVisibility());
        app.call(GUARD, "setWebViewsBlockedByOrientation", "(Z)V", "false");
        app.pump(50);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, backdrop.getVisibility());
    }

    @Test
    public void bridgeSchemesMatchByUrlSchemeIgnoringCaseAndSpaces() {
        // Entries are trimmed before use, and null or empty entries add no scheme.
        List<String> remote = Arrays.asList(" MyGame ", null, "");
        // cctonative matches without any remote list, in any case.
        assertTrue(CocosWebViewBridgeGuard.isBridgeUrl("CCTONATIVE://x", null));
        // The URL is trimmed, and a scheme followed by ":" with no "//" still matches.
        assertTrue(CocosWebViewBridgeGuard.isBridgeUrl(" mygame:open ", remote));
        assertFalse(CocosWebViewBridgeGuard.isBridgeUrl("mygame://x", null));
        // Only the scheme counts, so the word in an https path does not make it a bridge URL.
        assertFalse(CocosWebViewBridgeGuard.isBridgeUrl("https://tkracing.com/cctonative", remote));
        // A space inside the URL rejects it even when the scheme matches.
        assertFalse(CocosWebViewBridgeGuard.isBridgeUrl("cctonative://a b", remote));
        assertFalse(CocosWebViewBridgeGuard.isBridgeUrl("/index.html", remote));
        assertFalse(CocosWebViewBridgeGuard.isBridgeUrl(" ", remote));
    }

    private static FrameLayout layout(Launcher app) {
        // The WebViews and the backdrop live in the GL surface view's parent layout.
        return (FrameLayout) app.activity().getGLSurfaceView().getParent();
    }

    private static WebView webViewIn(FrameLayout layout) {
        return (WebView) layout.getChildAt(layout.getChildCount() - 1);
    }
}
