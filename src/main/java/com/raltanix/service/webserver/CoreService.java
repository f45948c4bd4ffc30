/*
 * Runs an AndServer web server inside an Android service, configured from the settings kept by
 * RuntimeConfigStore. onCreate loads those settings and builds a server. onStartCommand reloads
 * them on every start request and stops the service when running is not wanted; otherwise it
 * rebuilds the server when the port, root path or bundle name changed, then starts it. onDestroy
 * shuts the server down. Start, stop and failure events go to WebServerReceiver, as does every
 * refusal to build.
 */
package com.raltanix.service.webserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.webserver.ServerPaths;
import app.webserver.WebServerReceiver;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;
import network.NetworkUtils;

public class CoreService extends Service {
    private static final String TAG = "CoreService";

    private RuntimeConfigStore configStore;
    private RuntimeConfigStore.RuntimeConfig runtimeConfig;
    private Server server;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RuntimeConfigStore.RuntimeConfig nextConfig = this.configStore.load();
        Log.d(TAG, "Web server start command. startId=" + startId + ", " + describeConfig(nextConfig));
        // stopSelf(startId) ends the service only if no newer start request has arrived; onDestroy
        // then shuts down any running server.
        if (!nextConfig.desiredRunning) {
            Log.d(TAG, "Ignoring start command because desiredRunning=false");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (this.server != null && isConfigChanged(this.runtimeConfig, nextConfig)) {
            Log.d(TAG, "Web server runtime config changed. Rebuilding server. current={" + describeConfig(this.runtimeConfig) + "}, next={" + describeConfig(nextConfig) + "}");
            // The old server is shut down and dropped, so the null check below builds a new one
            // with the new settings.
            stopServer();
            this.server = null;
        }
        // Stored even when no rebuild happened, so the next start command compares against the
        // latest settings, including a changed version.
        this.runtimeConfig = nextConfig;
        if (this.server == null) {
            this.server = buildServer(nextConfig);
            // The build failed and has already sent its error, so the service stops and asks not
            // to be restarted.
            if (this.server == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
        }
        startServer();
        // START_STICKY asks Android to recreate the service if its process is killed;
        // onStartCommand then reloads the stored settings.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.configStore = new RuntimeConfigStore(this);
        this.runtimeConfig = this.configStore.load();
        Log.d(TAG, "Web server service created. " + describeConfig(this.runtimeConfig));
        // May leave server null if the settings are not usable; onStartCommand tries again with
        // freshly loaded settings.
        this.server = buildServer(this.runtimeConfig);
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Checks in order that the root path is set, that the root directory has files, and that
     * index.html resolves for the bundle name. The first failing check is logged, sent as an error
     * and yields null. Otherwise the server listens on the configured port with a 10-second
     * timeout.
     */
    private Server buildServer(RuntimeConfigStore.RuntimeConfig config) {
        Log.d(TAG, "Build web server with " + describeConfig(config));
        if (!config.isValid()) {
            WebServerReceiver.sendError(this, "Web bundle root path is missing.");
            return null;
        }
        File rootDirectory = new File(config.rootPath);
        if (!ServerPaths.hasFiles(rootDirectory)) {
            String reason = "Web bundle root directory is not ready: " + rootDirectory.getAbsolutePath() + ", exists=" + rootDirectory.exists() + ", isDirectory=" + rootDirectory.isDirectory();
            Log.w(TAG, reason);
            WebServerReceiver.sendError(this, reason);
            return null;
        }
        if (!isBundleReady(rootDirectory, config.bundleName)) {
            String reason = "Web bundle directory is not ready for bundleName=" + config.bundleName + ". " + WebAssetHandler.describeResolution(rootDirectory, "/", config.bundleName, "index.html");
            Log.w(TAG, reason);
            WebServerReceiver.sendError(this, reason);
            return null;
        }
        Log.d(TAG, "Web bundle root is ready. " + WebAssetHandler.describeResolution(rootDirectory, "/", config.bundleName, "index.html"));
        return AndServer.webServer(this)
                .port(config.port)
                .timeout(10, TimeUnit.SECONDS)
                .listener(new Server.ServerListener() {
                    // Server started.
                    @Override
                    public void onStarted() {
                        InetAddress address = NetworkUtils.localAddress();
                        // Falls back to the loopback address when no local network address is
                        // found.
                        String host = address == null ? "127.0.0.1" : address.getHostAddress();
                        WebServerReceiver.sendStart(CoreService.this, host);
                    }

                    // Server stopped.
                    @Override
                    public void onStopped() {
                        WebServerReceiver.sendStop(CoreService.this);
                    }

                    // Server failed to start.
                    @Override
                    public void onException(Exception error) {
                        Log.e(TAG, "Web server startup failed.", error);
                        WebServerReceiver.sendError(CoreService.this, error.getMessage());
                    }
                })
                .build();
    }

    private void startServer() {
        if (this.server == null) {
            WebServerReceiver.sendError(this, "Web bundle root directory is not ready.");
            return;
        }
        this.server.startup();
    }

    private void stopServer() {
        if (this.server != null) {
            this.server.shutdown();
        }
    }

    /**
     * An IOException during resolution counts as not ready rather than failing the build.
     */
    private static boolean isBundleReady(File rootDirectory, String bundleName) {
        try {
            return WebAssetHandler.resolveAsset(rootDirectory, "/", bundleName, "index.html") != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static String describeConfig(RuntimeConfigStore.RuntimeConfig config) {
        if (config == null) {
            return "runtimeConfig=null";
        }
        return "rootPath=" + config.rootPath + ", port=" + config.port + ", desiredRunning=" + config.desiredRunning + ", bundleName=" + config.bundleName + ", version=" + config.version;
    }

    /**
     * Reports whether a rebuild is needed. It returns true when exactly one side is null and false
     * when both are; otherwise it returns true only if the port, root path or bundle name differ.
     * Moving from port 8080 to 8081 returns true, while a change of version or desiredRunning
     * alone returns false.
     */
    static boolean isConfigChanged(RuntimeConfigStore.RuntimeConfig current, RuntimeConfigStore.RuntimeConfig next) {
        if (current == null || next == null) {
            return current != next;
        }
        return current.port != next.port
                || !Objects.equals(current.rootPath, next.rootPath)
                || !Objects.equals(current.bundleName, next.bundleName);
    }
}
