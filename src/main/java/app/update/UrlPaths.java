/*
 * Builds '/'-separated URL or path strings from a base URL for a bundle's folder, zip, manifests
 * and data files. Every join goes through joinPath, which trims whitespace and strips slashes only
 * at the seam. A null part counts as empty, so callers may pass parts with or without slashes at
 * their edges.
 */
package app.update;

/**
 *路径计算帮助类（URL 风格）。
 *
 * <p>注意：这里统一使用 {@code '/'} 作为分隔符，适配网络路径与 bundlePath 场景。
 */
public abstract class UrlPaths {

    // ===== 常量 =====

    private static final String SLASH = "/";

    /**
     * Example: ("base/", "/game/", "1.2/") gives "base/game/1.2".
     */
    public static String bundlePath(String baseUrl, String bundleName, String bundleVersion){
        baseUrl = stripTrailingSlashes(baseUrl);
        bundleName = normalizeRelativePath(bundleName);
        bundleVersion = normalizeRelativePath(bundleVersion);
        return joinPath(joinPath(baseUrl,bundleName),bundleVersion);
    }

    public static String zipPath(String baseUrl, String bundleName, String version){
        baseUrl = stripTrailingSlashes(baseUrl);
        bundleName = normalizeRelativePath(bundleName);
        version = normalizeRelativePath(version);
        // ".zip" is appended to the version before joining, giving e.g. "base/game/1.2.zip".
        return joinPath(joinPath(baseUrl,bundleName),version + ".zip");
    }

    public static String dataPath(String baseUrl,String rootDirName, String relativePath) {
        relativePath = normalizeRelativePath(relativePath);
        // The relative path keeps its inner slashes: root "base/app" and "img/a.png" give
        // "base/app/data/img/a.png".
        return joinPath(joinPath(rootPath(baseUrl,rootDirName), "data"), relativePath);
    }

    public static String projectManifestPath(String baseUrl, String bundleName, String  bundleVersion){
        return joinPath(bundlePath(baseUrl,bundleName,bundleVersion),"project.manifest");
    }

    public static String versionManifestPath(String baseUrl, String bundleName, String  bundleVersion){
        return joinPath(bundlePath(baseUrl,bundleName,bundleVersion),"version.manifest");
    }

    /**
     * 解析为最终可访问 URL：
     * <ul>
     *   <li>若 {@code pathOrUrl} 已是 http/https，直接返回</li>
     *   <li>否则视为相对路径，基于 {@code rootPath + "/" + relativePath} 直接拼接</li>
     * </ul>
     */
    public static String resolveUrl(String baseUrl, String rootDirName,String pathOrUrl) {
        String value = trimToNull(pathOrUrl);
        if (value == null) {
            return null;
        }
        if (isHttpUrl(value)) {
            return value;
        }
        return joinPath(rootPath(baseUrl,rootDirName), value);
    }

    // ===== 内部工具方法 =====

    private static String rootPath(String baseUrl, String rootDirName) {
        baseUrl = stripTrailingSlashes(baseUrl);
        rootDirName = trimToNull(rootDirName);
        if (rootDirName == null) {
            return baseUrl;
        }
        // Adds rootDirName unless the base already ends with it as a whole segment: ("base/app",
        // "app") stays "base/app", but ("base/myapp", "app") becomes "base/myapp/app".
        if (!baseUrl.endsWith(SLASH + rootDirName) && !baseUrl.equals(rootDirName)) {
            return joinPath(baseUrl, rootDirName);
        }
        return baseUrl;
    }

    private static boolean isHttpUrl(String value) {
        return value.startsWith("http://") || value.startsWith("https://");
    }

    private static String joinPath(String left, String right) {
        left = stripTrailingSlashes(left);
        right = stripLeadingSlashes(right);
        // An empty side returns the other side unchanged, so no stray leading or trailing slash
        // appears.
        if (left.isEmpty()) {
            return right;
        }
        if (right.isEmpty()) {
            return left;
        }
        return left + SLASH + right;
    }

    private static String stripTrailingSlashes(String value) {
        // Whitespace is trimmed before slashes are stripped, so "a/ " becomes "a".
        String result = value == null ? "" : value.trim();
        while (result.endsWith(SLASH)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String stripLeadingSlashes(String value) {
        String result = value == null ? "" : value.trim();
        while (result.startsWith(SLASH)) {
            result = result.substring(1);
        }
        return result;
    }

    private static String normalizeRelativePath(String value) {
        return stripLeadingSlashes(stripTrailingSlashes(value));
    }

    private static String trimToNull(String value) {
        String result = value == null ? null : value.trim();
        if (result == null || result.isEmpty()) {
            return null;
        }
        return result;
    }
}
