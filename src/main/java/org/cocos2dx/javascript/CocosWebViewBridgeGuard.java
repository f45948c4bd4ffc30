/*
 * Reaches into Cocos2d-x's web view helper through reflection, reading its static webViews sparse
 * array and sLayout frame layout, and adjusts those WebViews when the game asks. install puts one
 * WebViewClient per registered WebView that sends bridge-scheme URLs to the game's JS callback on
 * the GL thread and forwards page-finished, error and navigation decisions there too.
 * installMediaPlaybackAutoplayPolicy sets playback settings on current and later-added WebViews
 * and shows a black backdrop over the GL surface while a WebView fills the layout.
 * setWebViewsBlockedByOrientation hides visible WebViews and later restores exactly those it hid.
 * Static weak maps keyed by views and layouts record what is already installed, so repeated calls
 * add no duplicate listeners or clients.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxWebViewHelper;

public final class CocosWebViewBridgeGuard {
    private static final String COCOS_WEB_VIEW_HELPER_CLASS = "org.cocos2dx.lib.Cocos2dxWebViewHelper";
    private static final String COCOS_WEB_VIEWS_FIELD = "webViews";
    private static final String COCOS_WEB_VIEW_LAYOUT_FIELD = "sLayout";
    private static final String TAG = "CocosWebViewBridge";
    /**
     * Holds only WebViews this class hid. Each is stored with its visibility before hiding, which
     * is always VISIBLE. Weak keys let a discarded WebView drop out without an explicit removal.
     */
    private static final WeakHashMap<WebView, Integer> WEB_VIEWS_HIDDEN_BY_ORIENTATION = new WeakHashMap<WebView, Integer>();
    /**
     * Marks layouts that already have the global-layout listener, so calling
     * installGlVisibilitySync again adds no second listener.
     */
    private static final WeakHashMap<FrameLayout, Boolean> GL_VISIBILITY_LISTENERS = new WeakHashMap<FrameLayout, Boolean>();
    /**
     * Identity tag that marks the backdrop view. It is compared with ==, so no other view's tag
     * can match it by equality.
     */
    private static final Object FULLSCREEN_WEB_VIEW_BACKDROP_TAG = new Object();
    /**
     * Marks layouts whose hierarchy listener is already set, so a repeated policy install leaves
     * the listener in place.
     */
    private static final WeakHashMap<FrameLayout, Boolean> AUTOPLAY_LISTENERS = new WeakHashMap<FrameLayout, Boolean>();
    /**
     * Keeps one client per WebView, so a repeated install updates that client's schemes instead of
     * building a new client.
     */
    private static final WeakHashMap<WebView, BridgeWebViewClient> INSTALLED_CLIENTS = new WeakHashMap<WebView, BridgeWebViewClient>();

    private CocosWebViewBridgeGuard() {
    }

    /**
     * Adds the given scheme to the default bridge schemes, then installs clients. A null or blank
     * scheme leaves only the defaults.
     */
    public static int install(final String remoteBridgeScheme) {
        return install(buildBridgeSchemes(remoteBridgeScheme));
    }

    /**
     * The game calls this on the GL thread; the views are configured on the UI thread, which is
     * never waited for (it may itself be waiting for the GL thread in handleUrl).
     */
    public static int installMediaPlaybackAutoplayPolicy() {
        // The count is read on the calling thread before the UI task runs. It includes any null
        // entries in the array.
        SparseArray<WebView> webViews = getCocosWebViews();
        runOnUiThread(() -> applyMediaPlaybackAutoplayPolicy());
        return webViews == null ? 0 : webViews.size();
    }

    /**
     * Runs on the UI thread, because it changes WebView settings and the view hierarchy.
     */
    private static int applyMediaPlaybackAutoplayPolicy() {
        int configuredWebViews = configureRegisteredWebViews();
        final FrameLayout layout = getCocosWebViewLayout();
        if (layout == null) {
            Log.w(TAG, "Cocos WebView layout is unavailable.");
            return configuredWebViews;
        }
        installGlVisibilitySync(layout);
        if (!AUTOPLAY_LISTENERS.containsKey(layout)) {
            layout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    // Adding the backdrop also fires this listener. Skipping it keeps the backdrop
                    // from being treated as content and from starting another sync.
                    if (child.getTag() == FULLSCREEN_WEB_VIEW_BACKDROP_TAG) {
                        return;
                    }
                    configureMediaPlayback(child);
                    syncGlSurfaceVisibility(layout);
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    if (child.getTag() != FULLSCREEN_WEB_VIEW_BACKDROP_TAG) {
                        syncGlSurfaceVisibility(layout);
                    }
                }
            });
            AUTOPLAY_LISTENERS.put(layout, Boolean.TRUE);
        }
        return configuredWebViews;
    }

    /**
     * Applied on the UI thread. Passing true twice hides no view twice, and false restores only
     * views that true hid.
     */
    public static void setWebViewsBlockedByOrientation(final boolean blocked) {
        runOnUiThread(() -> applyWebViewsBlockedByOrientation(blocked));
    }

    private static void applyWebViewsBlockedByOrientation(boolean blocked) {
        SparseArray<WebView> views = getCocosWebViews();
        if (views == null) {
            return;
        }
        if (blocked) {
            hideVisibleWebViews(views);
        } else {
            restoreHiddenWebViews();
        }
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread, otherwise it
     * posts it. Without an Activity context the task runs on the caller's thread.
     */
    private static void runOnUiThread(Runnable task) {
        Context context = AppActivity.getContext();
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(task);
        } else {
            task.run();
        }
    }

    /**
     * Returns how many non-null registered WebViews received a client, or 0 when the helper's
     * array can't be read. Views added to the helper later are not covered until this is called
     * again.
     */
    static int install(Collection<String> bridgeSchemes) {
        SparseArray<WebView> webViews = getCocosWebViews();
        if (webViews == null) {
            Log.w(TAG, "Cocos webViews field is unavailable.");
            return 0;
        }

        int installed = 0;
        for (int i = 0; i < webViews.size(); i++) {
            int viewId = webViews.keyAt(i);
            WebView webView = webViews.valueAt(i);
            if (webView == null) {
                continue;
            }
            // An existing client keeps its view id but rebuilds its scheme set from the new
            // collection. setWebViewClient is called again either way.
            BridgeWebViewClient client = INSTALLED_CLIENTS.get(webView);
            if (client == null) {
                client = new BridgeWebViewClient(viewId, bridgeSchemes);
                INSTALLED_CLIENTS.put(webView, client);
            } else {
                client.updateSchemes(bridgeSchemes);
            }
            webView.setWebViewClient(client);
            installed++;
        }
        Log.i(TAG, "Installed bridge guard on " + installed + " Cocos WebView(s).");
        return installed;
    }

    @SuppressWarnings("unchecked")
    private static SparseArray<WebView> getCocosWebViews() {
        try {
            Class<?> helperClass = Class.forName(COCOS_WEB_VIEW_HELPER_CLASS);
            Field field = helperClass.getDeclaredField(COCOS_WEB_VIEWS_FIELD);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof SparseArray) {
                return (SparseArray<WebView>) value;
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to read Cocos webViews.", e);
        }
        return null;
    }

    /**
     * Returns null when the class or field is missing or the value is not a FrameLayout.
     */
    private static FrameLayout getCocosWebViewLayout() {
        try {
            Class<?> helperClass = Class.forName(COCOS_WEB_VIEW_HELPER_CLASS);
            Field field = helperClass.getDeclaredField(COCOS_WEB_VIEW_LAYOUT_FIELD);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof FrameLayout) {
                return (FrameLayout) value;
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to read Cocos WebView layout.", e);
        }
        return null;
    }

    /**
     * Returns the existing backdrop or creates one. Returns null when the layout's context is not
     * a Cocos2dxActivity or the GL surface isn't a child of this layout, and callers then skip the
     * sync.
     */
    private static View ensureFullscreenWebViewBackdrop(FrameLayout layout) {
        if (!(layout.getContext() instanceof Cocos2dxActivity)) {
            return null;
        }

        Cocos2dxGLSurfaceView glSurfaceView = ((Cocos2dxActivity) layout.getContext()).getGLSurfaceView();
        if (glSurfaceView == null) {
            return null;
        }

        int glSurfaceIndex = layout.indexOfChild(glSurfaceView);
        if (glSurfaceIndex < 0) {
            return null;
        }

        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getTag() == FULLSCREEN_WEB_VIEW_BACKDROP_TAG) {
                return child;
            }
        }

        // Inserted just above the GL surface and so below views added after it. Set to INVISIBLE,
        // not GONE, so it keeps its size. With clicks, focus and accessibility off, touches pass
        // through to views beneath it.
        View backdrop = new View(layout.getContext());
        backdrop.setTag(FULLSCREEN_WEB_VIEW_BACKDROP_TAG);
        backdrop.setBackgroundColor(Color.BLACK);
        backdrop.setVisibility(View.INVISIBLE);
        backdrop.setClickable(false);
        backdrop.setLongClickable(false);
        backdrop.setFocusable(false);
        backdrop.setFocusableInTouchMode(false);
        backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        layout.addView(backdrop, glSurfaceIndex + 1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return backdrop;
    }

    /**
     * The global-layout listener re-checks after each layout pass, which catches a WebView that is
     * resized or moved without being added or removed.
     */
    private static void installGlVisibilitySync(final FrameLayout layout) {
        ensureFullscreenWebViewBackdrop(layout);
        if (!GL_VISIBILITY_LISTENERS.containsKey(layout)) {
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    syncGlSurfaceVisibility(layout);
                }
            });
            GL_VISIBILITY_LISTENERS.put(layout, Boolean.TRUE);
        }
        syncGlSurfaceVisibility(layout);
    }

    /**
     * Shows the backdrop only while a WebView covers the whole layout, and only calls
     * setVisibility when the value changes.
     */
    private static void syncGlSurfaceVisibility(FrameLayout layout) {
        View backdrop = ensureFullscreenWebViewBackdrop(layout);
        if (backdrop == null) {
            return;
        }

        int targetVisibility = hasVisibleFullscreenWebView(layout) ? View.VISIBLE : View.INVISIBLE;
        if (backdrop.getVisibility() != targetVisibility) {
            backdrop.setVisibility(targetVisibility);
        }
    }

    /**
     * A WebView counts when it is a direct VISIBLE child anchored at 0,0 and reaches within one
     * pixel of the far edges. For a 1080x1920 layout, right 1079 and bottom 1919 qualify. Before
     * the first layout, when size is 0, this returns false.
     */
    private static boolean hasVisibleFullscreenWebView(FrameLayout layout) {
        SparseArray<WebView> webViews = getCocosWebViews();
        if (webViews == null || layout.getWidth() <= 0 || layout.getHeight() <= 0) {
            return false;
        }

        for (int i = 0; i < webViews.size(); i++) {
            WebView webView = webViews.valueAt(i);
            if (webView != null
                    && webView.getParent() == layout
                    && webView.getVisibility() == View.VISIBLE
                    && webView.getLeft() == 0
                    && webView.getTop() == 0
                    && webView.getRight() >= layout.getWidth() - 1
                    && webView.getBottom() >= layout.getHeight() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the array size, including null entries, which configureMediaPlayback ignores.
     */
    private static int configureRegisteredWebViews() {
        SparseArray<WebView> webViews = getCocosWebViews();
        if (webViews == null) {
            return 0;
        }

        for (int i = 0; i < webViews.size(); i++) {
            configureMediaPlayback(webViews.valueAt(i));
        }
        return webViews.size();
    }

    /**
     * Lets media start without a user gesture and fixes text zoom at 100 percent, so the system
     * font scale does not enlarge page text. A null child or any non-WebView child is ignored.
     */
    private static void configureMediaPlayback(View child) {
        if (!shouldConfigureMediaPlayback(child == null ? null : child.getClass())) {
            return;
        }

        try {
            WebSettings settings = ((WebView) child).getSettings();
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setTextZoom(100);
        } catch (Exception e) {
            Log.w(TAG, "Unable to configure Cocos WebView settings.", e);
        }
    }

    /**
     * Package-private test of class alone, so any WebView subclass qualifies.
     */
    static boolean shouldConfigureMediaPlayback(Class<?> childClass) {
        return childClass != null && WebView.class.isAssignableFrom(childClass);
    }

    /**
     * Only views that are VISIBLE and not yet recorded are hidden. GONE removes them from layout,
     * and clearing focus stops the hidden view from keeping keyboard focus.
     */
    private static void hideVisibleWebViews(SparseArray<WebView> webViews) {
        for (int i = 0; i < webViews.size(); i++) {
            WebView webView = webViews.valueAt(i);
            if (webView == null || WEB_VIEWS_HIDDEN_BY_ORIENTATION.containsKey(webView)) {
                continue;
            }

            int previousVisibility = webView.getVisibility();
            if (previousVisibility != View.VISIBLE) {
                continue;
            }

            WEB_VIEWS_HIDDEN_BY_ORIENTATION.put(webView, previousVisibility);
            webView.setVisibility(View.GONE);
            webView.clearFocus();
        }
    }

    /**
     * Restores every recorded view, including views no longer in the helper's array, then clears
     * the map so the next block starts empty.
     */
    private static void restoreHiddenWebViews() {
        for (WebView webView : WEB_VIEWS_HIDDEN_BY_ORIENTATION.keySet()) {
            if (webView == null) {
                continue;
            }
            Integer previousVisibility = WEB_VIEWS_HIDDEN_BY_ORIENTATION.get(webView);
            webView.setVisibility(previousVisibility == null ? View.VISIBLE : previousVisibility.intValue());
        }
        WEB_VIEWS_HIDDEN_BY_ORIENTATION.clear();
    }

    /**
     * Returns a fresh mutable set on each call, so callers don't share it.
     */
    private static Set<String> buildBridgeSchemes(String remoteBridgeScheme) {
        Set<String> schemes = buildDefaultBridgeSchemes();
        addScheme(schemes, remoteBridgeScheme);
        return schemes;
    }

    private static Set<String> buildBridgeSchemes(Collection<String> remoteBridgeSchemes) {
        Set<String> schemes = buildDefaultBridgeSchemes();
        if (remoteBridgeSchemes != null) {
            for (String scheme : remoteBridgeSchemes) {
                addScheme(schemes, scheme);
            }
        }
        return schemes;
    }

    private static Set<String> buildDefaultBridgeSchemes() {
        Set<String> schemes = new HashSet<String>();
        schemes.add("cctonative");
        schemes.add("tkracing");
        return schemes;
    }

    /**
     * Lowercases and trims before adding. " TkRacing " becomes "tkracing", which is already a
     * default, so the set does not grow. Null or blank input is dropped.
     */
    private static void addScheme(Set<String> target, String scheme) {
        String normalized = normalizeScheme(scheme);
        if (normalized.length() > 0) {
            target.add(normalized);
        }
    }

    private static String normalizeScheme(String scheme) {
        return scheme == null ? "" : scheme.trim().toLowerCase(Locale.US);
    }

    static boolean isBridgeUrl(String url, Collection<String> remoteBridgeSchemes) {
        if (url == null || url.trim().length() == 0) {
            return false;
        }

        String scheme;
        try {
            scheme = URI.create(url.trim()).getScheme();
        } catch (IllegalArgumentException ignored) {
            return false;
        }

        if (scheme == null || scheme.length() == 0) {
            return false;
        }
        return buildBridgeSchemes(remoteBridgeSchemes).contains(normalizeScheme(scheme));
    }

    private static final class BridgeWebViewClient extends WebViewClient {
        private final int viewId;
        /**
         * Replaced as a whole by updateSchemes and not changed in place.
         */
        private Set<String> schemes;

        private BridgeWebViewClient(int viewId, Collection<String> schemes) {
            this.viewId = viewId;
            updateSchemes(schemes);
        }

        private void updateSchemes(Collection<String> schemes) {
            this.schemes = buildBridgeSchemes(schemes);
        }

        /**
         * Reports to the game on the GL thread. With no Cocos2dxActivity available, the event is
         * dropped.
         */
        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);

            final Cocos2dxActivity activity = getActivity(view);
            if (activity != null) {
                activity.runOnGLThread(new Runnable() {
                    @Override public void run() {
                        Cocos2dxWebViewHelper._didFinishLoading(viewId, url);
                    }
                });
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            final Cocos2dxActivity activity = getActivity(view);
            if (activity != null) {
                activity.runOnGLThread(new Runnable() {
                    @Override public void run() {
                        Cocos2dxWebViewHelper._didFailLoading(viewId, failingUrl);
                    }
                });
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri requestUrl = request != null ? request.getUrl() : null;
            return handleUrl(view, requestUrl != null ? requestUrl.toString() : null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        /**
         * A bridge URL is handed to the game asynchronously and returns true, so the WebView never
         * loads it, even when no activity is found. Any other URL returns false without an
         * activity.
         */
        private boolean handleUrl(WebView view, final String url) {
            if (url == null) {
                return false;
            }

            if (isBridgeUrl(url, schemes)) {
                Log.i(TAG, "Intercepted bridge URL: " + url);
                final Cocos2dxActivity activity = getActivity(view);
                if (activity != null) {
                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxWebViewHelper._onJsCallback(viewId, url);
                        }
                    });
                } else {
                    Log.w(TAG, "Cocos activity is unavailable for bridge URL: " + url);
                }
                return true;
            }

            Cocos2dxActivity activity = getActivity(view);
            if (activity == null) {
                return false;
            }

            // Ask the game on the GL thread and block until it answers.
            final boolean[] loadResult = new boolean[] { false };
            final CountDownLatch latch = new CountDownLatch(1);
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    loadResult[0] = Cocos2dxWebViewHelper._shouldStartLoading(viewId, url);
                    latch.countDown();
                }
            });
            try {
                // If the wait is interrupted, the interrupt flag is restored and the array's
                // current value is returned. That is false unless the GL task already wrote its
                // answer.
                latch.await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                Log.d(TAG, "'shouldOverrideUrlLoading' failed", ex);
            }
            // Under the WebViewClient contract, true cancels the load in the WebView and false
            // lets it proceed.
            return loadResult[0];
        }

        /**
         * Prefers the WebView's own context and falls back to the app activity. Returns null when
         * neither is a Cocos2dxActivity.
         */
        private Cocos2dxActivity getActivity(WebView view) {
            Context context = null;
            if (view != null) {
                context = view.getContext();
            }
            if (context instanceof Cocos2dxActivity) {
                return (Cocos2dxActivity) context;
            }

            context = AppActivity.getContext();
            if (context instanceof Cocos2dxActivity) {
                return (Cocos2dxActivity) context;
            }

            return null;
        }
    }
}
