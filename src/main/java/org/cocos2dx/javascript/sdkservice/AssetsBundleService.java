/*
 * Downloads web bundles on a background thread and serves an already-loaded bundle through a local
 * web server, reporting outcomes to the JavaScript layer through CocosMessageBridge. Server state
 * lives in static volatile flags shared by every instance: a start request sets the starting flag
 * and its timestamp, and the ServerListener callbacks onServerStart, onServerError and
 * onServerStop clear them and set or clear the running flag. The live instance is published in
 * sInstance by init, so the static entry points do nothing useful until init has run.
 * RuntimeConfigStore records which bundle to serve and whether the server should run, and onResume
 * and onServerStop use that record to start the server again while the app is in the foreground.
 */
package org.cocos2dx.javascript.sdkservice;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.raltanix.service.webserver.RuntimeConfigStore;

import java.io.File;

import app.update.BundleConfig;
import app.update.BundleFiles;
import app.update.BundleUpdateManager;
import app.update.ProgressListener;
import app.update.UrlPaths;
import app.webserver.ServerListener;
import app.webserver.ServerPaths;
import app.webserver.WebServerReceiver;

import bridge.CocosMessageBridge;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.service.SDKClass;

public class AssetsBundleService extends SDKClass implements ServerListener {

    private static final String TAG = AssetsBundleService.class.getSimpleName();
    /**
     * Relative directory handed to BundleConfig and, as a last fallback, resolved under the app's
     * files directory by BundleFiles.bundleRootDir.
     */
    private static final String BUNDLE_ROOT_DIR = "assets/public";
    /**
     * A pending start older than this is treated as stale, so a new request retries instead of
     * being skipped as a duplicate.
     */
    private static final long WEB_SERVER_START_TIMEOUT_MS = 15000L;

    /**
     * Checked once without the lock and again inside WEB_BUNDLE_INIT_LOCK; volatile lets the
     * unlocked read see the write made inside the lock.
     */
    private static volatile boolean webBundleManagerInitialized = false;
    private static final Object WEB_BUNDLE_INIT_LOCK = new Object();
    private static volatile boolean sWebServerRunning = false;
    private static volatile boolean sWebServerStarting = false;
    private static volatile long sWebServerStartingAtMillis = 0L;
    /**
     * Set in init and cleared in onDestroy only while it still points at that instance, so an
     * older instance's teardown cannot wipe a newer one.
     */
    private static volatile AssetsBundleService sInstance;

    private static String buildLegacyVersionManifestUrl(String basePath, String bundleName, String version) {
        return UrlPaths.versionManifestPath(basePath, bundleName, version);
    }

    /**
     * Double-checked initialization: the manager is configured once per process, using the
     * manifest URL built from the first call's basePath, bundleName and version; later calls with
     * other values do not reconfigure it.
     */
    private static void ensureWebBundleManagerInitialized(final String basePath, final String bundleName, final String version) {
        if (webBundleManagerInitialized) {
            return;
        }
        synchronized (WEB_BUNDLE_INIT_LOCK) {
            if (webBundleManagerInitialized) {
                return;
            }
            BundleUpdateManager.getInstance().init(
                    AppActivity.getContext(),
                    new BundleConfig.Builder()
                            .setBundleRootDir(BUNDLE_ROOT_DIR)
                            .setManifestUrl(buildLegacyVersionManifestUrl(basePath, bundleName, version))
                            .setConcurrency(DOWNLOAD_THREAD_COUNT)
                            .setConnectTimeout(CONNECT_TIMEOUT_MS)
                            .setReadTimeout(READ_TIMEOUT_MS)
                            .setRetryCount(MAX_RETRY_COUNT)
                            .build()
            );
            webBundleManagerInitialized = true;
        }
    }

    /**
     * With a bundleName, asks BundleUpdateManager for the bundle file and returns its parent, or
     * null if the manager returns no file, without trying the fallbacks. An IllegalStateException
     * from the manager falls through to the stored config instead.
     */
    private File resolveLoadedPublicRoot(String bundleName, RuntimeConfigStore.RuntimeConfig config) {
        try {
            if (bundleName != null) {
                File bundleFile = BundleUpdateManager.getInstance().getBundleFile(bundleName);
                return bundleFile == null ? null : bundleFile.getParentFile();
            }
        } catch (IllegalStateException ignored) {
        }
        // Fall back to the stored runtime config, then to the default bundle root.
        if (config != null && config.isValid()) {
            File rootPath = new File(config.rootPath);
            String bundleDirName = config.bundleName;
            // When the stored root already ends in the bundle's own folder, for example rootPath
            // /files/assets/public/game with bundleName game, its parent /files/assets/public is
            // returned, matching the parent-directory shape of the manager branch.
            if (bundleDirName != null && bundleDirName.equals(rootPath.getName())) {
                return rootPath.getParentFile();
            }
            return rootPath;
        }
        Context context = AppActivity.getContext();
        if (context == null) {
            return null;
        }
        // Null only when no activity context exists yet.
        return BundleFiles.bundleRootDir(context.getFilesDir(), BUNDLE_ROOT_DIR);
    }

    /**
     * Same readiness test used in startLoadedWebServerInternal, but taking a path string; a null
     * path passes a null root to hasIndexPage.
     */
    private boolean isLoadedBundleReady(String rootPath, String bundleName) {
        File loadedRoot = rootPath == null ? null : new File(rootPath);
        return ServerPaths.hasIndexPage(loadedRoot, bundleName);
    }

    /**
     * Only baseUrl reaches JS, as the argument after the "started" status; bundleName and version
     * are not forwarded.
     */
    private static void notifyWebServerReady(String baseUrl, String bundleName, String version) {
        CocosMessageBridge.callJsFunction(
                "cc.CCSDKToJSManager.getInstance().onWebServerNotify",
                "started",
                baseUrl
        );
    }

    private static void notifyWebServerError(String message) {
        CocosMessageBridge.callJsFunction(
                "cc.CCSDKToJSManager.getInstance().onWebServerNotify",
                "error",
                message
        );
    }

    private static void startWebServer(String bundleName, String version) {
        startLoadedWebServer(bundleName, version);
    }

    private static void stopWebServer() {
        AssetsBundleService instance = sInstance;
        if (instance == null) {
            Log.e(TAG, "stopLoadedWebServer called before AssetsBundleService init.");
            return;
        }
        instance.stopLoadedWebServerInternal();
    }

    /**
     * True while a start is pending and not yet stale; a missing timestamp or a non-positive
     * timeout counts as still pending. Example: started at 1000 with timeout 15000, now 16000
     * gives 15000 <= 15000, still pending; at 16001 it is stale and a retry is allowed.
     */
    static boolean isWebServerStartInFlight(
            boolean starting,
            long startingAtMillis,
            long nowMillis,
            long timeoutMs
    ) {
        if (!starting) {
            return false;
        }
        if (startingAtMillis <= 0L || timeoutMs <= 0L) {
            return true;
        }
        return nowMillis - startingAtMillis <= timeoutMs;
    }

    /**
     * onProgress carries both progress (cause is null) and failure (cause is set). Only failures
     * set the flag and notify JS.
     */
    private static class BundleUpdateListener implements ProgressListener {

        /**
         * Once set it stays true; loadWebBundle reads it after update returns to decide whether to
         * log success.
         */
        private volatile boolean failed;

        boolean hasFailed() {
            return failed;
        }

        @Override
        public void onProgress(String phase, int progress, int total, String item, Exception cause) {
            if (cause != null) {
                failed = true;
                Log.e(TAG, "Web bundle update phase=" + phase + " failed: " + item, cause);
                notifyWebServerError(cause.getMessage());
                return;
            }

            // Failures return above, so each event reaches JS as either a progress call or an
            // error call, never both.
            Log.i(TAG, "Web bundle update phase=" + phase + ", progress=" + progress + "/" + total + ", item=" + item);
            CocosMessageBridge.callJsFunction("cc.CCSDKToJSManager.getInstance().onPhaseProgressNotify", phase, progress, total, item);
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    private static final int READ_TIMEOUT_MS = 15 * 1000;

    private static final int DOWNLOAD_THREAD_COUNT = 4;

    private static final int MAX_RETRY_COUNT = 2;

    private RuntimeConfigStore mRuntimeStore;

    private WebServerReceiver mWebServerManager;

    /**
     * Written by onPause, onResume and onDestroy under this object's lock, and read by
     * restoreWebServerIfNeeded, which onResume and onServerStop call while holding that lock.
     */
    private boolean mInForeground;

    /**
     * Returns true as soon as the update thread starts, not when the download ends; results arrive
     * later through the listener's JS calls or notifyWebServerError. False only when SDKWrapper
     * has no instance. The server is not started here; startLoadedWebServer has to be called
     * separately once the bundle is on disk.
     */
    private static boolean loadWebBundle(
            final String basePath,
            final String bundleName,
            final String version,
            final boolean shouldLoadFile
    ) {
        if (SDKWrapper.getInstance() == null) {
            Log.e(TAG, "loadWebBundle called before AppActivity is ready.");
            return false;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureWebBundleManagerInitialized(basePath, bundleName, version);
                    BundleUpdateListener listener = new BundleUpdateListener();
                    BundleUpdateManager.getInstance().update(
                            basePath,
                            bundleName,
                            version,
                            shouldLoadFile,
                            listener
                    );
                    // A failure was already reported to JS by the listener, so only the success
                    // case is logged here.
                    if (!listener.hasFailed()) {
                        Log.i(TAG, "loadWebBundle completed without starting Web Server automatically. bundleName=" + bundleName + ", version=" + version);
                    }
                } catch (Exception exception) {
                    Log.e(TAG, "loadWebBundle failed.", exception);
                    notifyWebServerError(exception.getMessage());
                }
            }
        }, "bundle-web-update-thread");
        thread.start();
        return true;
    }

    private static void startLoadedWebServer(String bundleName, String version) {
        AssetsBundleService instance = sInstance;
        if (instance == null) {
            Log.e(TAG, "startLoadedWebServer called before AssetsBundleService init.");
            notifyWebServerError("AssetsBundleService is not initialized.");
            return;
        }
        instance.startLoadedWebServerInternal(bundleName, version);
    }

    /**
     * Synchronized on the instance so concurrent start requests and the listener callbacks see a
     * consistent starting and running state. A null bundleName or version falls back to the stored
     * config, which is what lets a restore pass the saved values.
     */
    private synchronized void startLoadedWebServerInternal(String bundleName, String version) {
        RuntimeConfigStore.RuntimeConfig config = mRuntimeStore.load();
        if (bundleName == null) {
            bundleName = config.bundleName;
        }
        if (version == null) {
            version = config.version;
        }

        File loadedPublicRoot = resolveLoadedPublicRoot(bundleName, config);
        // Refuses to start unless the resolved root holds the bundle's index page, reporting an
        // error to JS instead.
        if (!ServerPaths.hasIndexPage(loadedPublicRoot, bundleName)) {
            Log.e(TAG, "Loaded WebBundle directory is not ready."
                    + " root=" + (loadedPublicRoot == null ? "null" : loadedPublicRoot.getAbsolutePath())
                    + ", bundleName=" + bundleName);
            notifyWebServerError("Loaded WebBundle directory is not ready.");
            return;
        }

        // Saved before the running check, so even when the server is already up the store records
        // this request's root, bundle and version and is marked as wanting the server running for
        // later restores. The port is fixed at 8080 here, and onServerStart reads it back from the
        // store to build its URL.
        mRuntimeStore.save(loadedPublicRoot.getAbsolutePath(), 8080, bundleName, version);
        mRuntimeStore.markRunning();

        // Already running: reply at once with the URL for this bundle and version rather than
        // starting again.
        if (sWebServerRunning) {
            String loopbackUrl = ServerPaths.buildUrlWithVersion(8080, bundleName, version);
            notifyWebServerReady(loopbackUrl, bundleName, version);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (isWebServerStartInFlight(sWebServerStarting, sWebServerStartingAtMillis, now, WEB_SERVER_START_TIMEOUT_MS)) {
            Log.i(TAG, "Web Server already starting in progress. Skip duplicate request for bundleName=" + bundleName);
            return;
        }
        // Reached only when the earlier start has gone stale, so this request is a retry.
        if (sWebServerStarting) {
            Log.w(TAG, "Web Server start timed out. Retry start request for bundleName=" + bundleName);
        }

        // Flag and timestamp are set before startServer so a second request arriving meanwhile is
        // skipped; the ServerListener callbacks reset them.
        sWebServerStarting = true;
        sWebServerStartingAtMillis = now;
        try {
            mWebServerManager.startServer();
        } catch (RuntimeException exception) {
            sWebServerStarting = false;
            sWebServerStartingAtMillis = 0L;
            sWebServerRunning = false;
            Log.e(TAG, "Web Server start request failed.", exception);
            notifyWebServerError(exception.getMessage());
        }
    }

    /**
     * Marks the store stopped before stopping the server; the onServerStop callback then checks
     * the stored desiredRunning through restoreWebServerIfNeeded.
     */
    private synchronized void stopLoadedWebServerInternal() {
        if (mRuntimeStore != null) {
            mRuntimeStore.markStopped();
        }
        if (mWebServerManager != null) {
            mWebServerManager.stopServer();
        }
    }

    private void restoreWebServerIfNeeded() {
        RuntimeConfigStore.RuntimeConfig config = mRuntimeStore.load();
        if (!shouldRestoreWebServer(mInForeground, config.desiredRunning, sWebServerRunning)) {
            return;
        }
        Log.i(TAG, "Restoring Web Server in foreground. bundleName=" + config.bundleName);
        startLoadedWebServerInternal(config.bundleName, config.version);
    }

    /**
     * Example: foreground, desired running and server not running gives true; any other
     * combination, such as while paused, gives false.
     */
    static boolean shouldRestoreWebServer(boolean inForeground, boolean desiredRunning, boolean serverRunning) {
        return inForeground && desiredRunning && !serverRunning;
    }

    /**
     * The store and receiver are created before sInstance publishes this object, because the
     * static entry points call straight into those fields.
     */
    @Override
    public void init(Context context) {
        super.init(context);

        mRuntimeStore = new RuntimeConfigStore(context);
        mWebServerManager = new WebServerReceiver(this);
        mWebServerManager.register();
        sInstance = this;
    }

    @Override
    public void onStart() {
    }

    @Override
    public synchronized void onPause() {
        mInForeground = false;
    }

    @Override
    public synchronized void onResume() {
        mInForeground = true;
        // Resuming can restart a server that stopped in the background when the store still wants
        // it running.
        restoreWebServerIfNeeded();
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        mInForeground = false;
        mWebServerManager.unregister();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Override
    public synchronized void onServerStart(String url) {
        sWebServerStarting = false;
        sWebServerStartingAtMillis = 0L;
        sWebServerRunning = true;

        RuntimeConfigStore.RuntimeConfig config = mRuntimeStore.load();
        String loopbackUrl = ServerPaths.buildUrlWithVersion(config.port, config.bundleName, config.version);
        Log.i(TAG, "Web Server Listen:" + url + ", loopback=" + loopbackUrl);
        notifyWebServerReady(loopbackUrl, config.bundleName, config.version);
    }

    @Override
    public synchronized void onServerError(String error) {
        sWebServerStarting = false;
        sWebServerStartingAtMillis = 0L;
        sWebServerRunning = false;
        Log.i(TAG, "Web Server Error:" + error);
        notifyWebServerError(error);
    }

    @Override
    public synchronized void onServerStop() {
        sWebServerStarting = false;
        sWebServerStartingAtMillis = 0L;
        sWebServerRunning = false;
        Log.i(TAG, "Web Server Stop.");
        // The last argument tells JS whether the stop happened while the app was not in the
        // foreground.
        CocosMessageBridge.callJsFunction(
                "cc.CCSDKToJSManager.getInstance().onWebServerNotify",
                "stopped",
                !mInForeground
        );
        // Restarts the server right away if the app is in the foreground and the store still wants
        // it running.
        restoreWebServerIfNeeded();
    }

}
