/*
 * Builds loopback URLs for a local web server and resolves a bundle's on-disk folders.
 * buildUrlWithVersion builds on buildServerUrl, which builds on buildBaseUrl. getDataDir builds on
 * getAppDir, so a null root or blank bundle name yields null there and makes hasIndexPage return
 * false.
 */
package app.webserver;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ServerPaths {

    public static String buildServerUrl(int port, String indexPageName) {
        if (indexPageName == null || indexPageName.trim().isEmpty()) return buildBaseUrl(port);

        // The page name is inserted as given, neither trimmed nor URL-encoded.
        return buildBaseUrl(port) + indexPageName + '/';
    }

    public static String buildUrlWithVersion(int port, String indexPageName, String versionCode) {
        String url = buildServerUrl(port, indexPageName);
        if (versionCode == null || versionCode.trim().isEmpty()) return url;
        // A version is only appended when a page name is present, so the base URL never carries
        // "?v=".
        if (indexPageName == null || indexPageName.trim().isEmpty()) return url;
        // The version is trimmed, then encoded: " 1.2 " becomes "?v=1.2", and an inner space
        // becomes '+'.
        return url + "?v=" + encodeParam(versionCode.trim());
    }

    public static String buildBaseUrl(int port) {
        return "http://127.0.0.1:" + port + '/';
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * True only when <rootDir>/<bundleName>/data/index.html is a regular file.
     */
    public static boolean hasIndexPage(File rootDir, String bundleName) {
        File dataDir = getDataDir(rootDir, bundleName);
        return dataDir != null && dataDir.isDirectory() && new File(dataDir, "index.html").isFile();
    }

    public static boolean hasFiles(File dir) {
        if (dir == null) return false;
        // A missing path or a plain file counts as having no files.
        if (!dir.exists() || !dir.isDirectory()) return false;
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read, which is treated like an empty
        // directory.
        return children != null && children.length > 0;
    }

    public static File getDataDir(File rootDir, String bundleName) {
        File appDir = getAppDir(rootDir, bundleName);
        return appDir == null ? null : new File(appDir, "data");
    }

    public static File getAppDir(File rootDir, String bundleName) {
        if (rootDir == null) return null;
        // Only a blank check is made. A non-blank bundleName is used untrimmed in the path.
        if (bundleName == null || bundleName.trim().isEmpty()) return null;
        return new File(rootDir, bundleName);
    }

    public static File getRemoteResDir(File filesDir) {
        return filesDir == null ? null : new File(filesDir, "tk-remote-res");
    }

}
