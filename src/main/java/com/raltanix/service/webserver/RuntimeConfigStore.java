/*
 * Persists the web server's settings in a private SharedPreferences file named webserver_runtime
 * and reads them back as an immutable RuntimeConfig snapshot. save writes the location, port,
 * bundle name and version together. markRunning and markStopped change only the desired-running
 * flag, so the two can be updated independently.
 */
package com.raltanix.service.webserver;

import android.content.Context;
import android.content.SharedPreferences;

import app.webserver.ServerPaths;

public class RuntimeConfigStore {
    private final SharedPreferences preferences;

    public RuntimeConfigStore(Context context) {
        // The application context keeps the store from holding on to a shorter-lived context.
        this.preferences = context.getApplicationContext().getSharedPreferences("webserver_runtime", Context.MODE_PRIVATE);
    }

    public void save(String rootPath, int port, String bundleName, String version) {
        preferences.edit()
                .putString("root_path", rootPath)
                .putInt("port", port)
                .putString("bundle_name", bundleName)
                .putString("version", version)
                .apply();
    }

    public void markRunning() {
        preferences.edit().putBoolean("desired_running", true).apply();
    }

    public void markStopped() {
        preferences.edit().putBoolean("desired_running", false).apply();
    }

    /**
     * Missing keys fall back to a null root path, bundle name and version, port 8080, and not
     * running. A returned snapshot does not change after later saves.
     */
    public RuntimeConfig load() {
        return new RuntimeConfig(
                preferences.getString("root_path", null),
                preferences.getInt("port", 8080),
                preferences.getBoolean("desired_running", false),
                preferences.getString("bundle_name", null),
                preferences.getString("version", null)
        );
    }

    public static final class RuntimeConfig {
        public final String rootPath;
        public final int port;
        public final boolean desiredRunning;
        public final String bundleName;
        public final String version;

        public RuntimeConfig(String rootPath, int port, boolean desiredRunning, String bundleName, String version) {
            this.rootPath = rootPath;
            this.port = port;
            this.desiredRunning = desiredRunning;
            this.bundleName = bundleName;
            this.version = version;
        }

        /**
         * Only the root path is checked; a null bundle name still counts as valid.
         */
        public boolean isValid() {
            return ServerPaths.isNotBlank(this.rootPath);
        }
    }
}
