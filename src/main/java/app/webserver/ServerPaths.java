package app.webserver;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ServerPaths {

    public static String buildServerUrl(int port, String indexPageName) {
        if (indexPageName == null || indexPageName.trim().isEmpty()) return buildBaseUrl(port);

        return buildBaseUrl(port) + indexPageName + '/';
    }

    public static String buildUrlWithVersion(int port, String indexPageName, String versionCode) {
        String url = buildServerUrl(port, indexPageName);
        if (versionCode == null || versionCode.trim().isEmpty()) return url;
        // The version is appended only with a page name, so the base URL never carries ?v=.
        if (indexPageName == null || indexPageName.trim().isEmpty()) return url;
        // The version is trimmed, then form-encoded: " 1 2 " gives ?v=1+2.
        return url + "?v=" + encodeParam(versionCode.trim());
    }

    public static String buildBaseUrl(int port) {
        return "http://127.0.0.1:" + port + '/';
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * True only when <filesDir>/<gameId>/data/index.html is a regular file.
     */
    public static boolean hasIndexPage(File filesDir, String gameId) {
        File dataDir = getDataDir(filesDir, gameId);
        return dataDir != null && dataDir.isDirectory() && new File(dataDir, "index.html").isFile();
    }

    public static boolean hasFiles(File remoteResDir) {
        if (remoteResDir == null) return false;
        if (!remoteResDir.exists() || !remoteResDir.isDirectory()) return false;
        // listFiles returns null on I/O error, which is treated as empty.
        File[] children = remoteResDir.listFiles();
        return children != null && children.length > 0;
    }

    public static File getDataDir(File filesDir, String gameId) {
        File appDir = getAppDir(filesDir, gameId);
        return appDir == null ? null : new File(appDir, "data");
    }

    public static File getAppDir(File filesDir, String gameId) {
        if (filesDir == null) return null;
        // Only a blank check is made. A non-blank gameId is used untrimmed in the path.
        if (gameId == null || gameId.trim().isEmpty()) return null;
        return new File(filesDir, gameId);
    }

    public static File getRemoteResDir(File filesDir) {
        return filesDir == null ? null : new File(filesDir, "tk-remote-res");
    }

}
