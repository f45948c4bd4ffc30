/*
 * Maps a bundle's names to its on-disk layout under an app files directory and refuses names that
 * could reach outside it. bundleRootDir and bundleFile validate their string inputs before
 * joining. The data, staging, stage and backup helpers derive fixed subfolders from a root that is
 * already built, and they do no checks of their own. Each validator throws
 * IllegalArgumentException on the first rule the input breaks.
 */
package app.update;

import java.io.File;

/**
 * 文件路径计算帮助类（File 风格）。
 *
 * <p>注意：本类负责“安全校验 + 约定目录布局”的集中管理。
 */
public abstract class BundleFiles {

    // ===== 路径计算（按约定拼接）=====

    /** 某个 Bundle 的父目录（位于 filesDir 下）。 */
    public static File bundleRootDir(File filesDir, String bundleRootDirName) {
        validateBundleRootDir(bundleRootDirName);
        return new File(filesDir, bundleRootDirName);
    }

    public static File bundleFile(File filesDir, String bundleRootDirName, String bundleName) {
        validateBundleName(bundleName);
        // The bundle name is checked first, so when both names are bad the bundle name error is
        // the one reported.
        return new File(bundleRootDir(filesDir, bundleRootDirName), bundleName);
    }

    public static File dataDir(File bundleRootDir) {
        return new File(bundleRootDir, "data");
    }

    public static File stagingDataDir(File bundleRootDir) {
        // Staging, stage and backup are separate hidden siblings of data, and each holds its own
        // data folder, e.g. root/.staging/data.
        return new File(new File(bundleRootDir, ".staging"), "data");
    }

    public static File stageDataDir(File bundleRootDir) {
        return new File(new File(bundleRootDir, ".stage"), "data");
    }

    public static File backupDataDir(File bundleRootDir) {
        return new File(new File(bundleRootDir, ".backup"), "data");
    }

    // ===== 校验 =====

    public static void validateBundleName(String bundleName) {
        if (bundleName == null) {
            throw new IllegalArgumentException("bundleName is required");
        }
        String trimmed = bundleName.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("bundleName is required");
        }
        // Comparing against the trimmed form rejects padded input such as " v1" rather than
        // silently trimming it.
        if (!trimmed.equals(bundleName)) {
            throw new IllegalArgumentException("bundleName must not contain leading or trailing whitespace");
        }

        if (".".equals(trimmed) || "..".equals(trimmed)) {
            throw new IllegalArgumentException("bundleName must be a safe path segment");
        }
        // Any "..", not only a whole segment, is refused, so "a..b" fails too. A slash of either
        // kind would make the name more than one segment.
        if (trimmed.contains("/") || trimmed.contains("\\") || trimmed.contains("..")) {
            throw new IllegalArgumentException("bundleName must be a safe path segment");
        }
    }

    public static void validateBundleRootDir(String bundleRootDir) {
        if (bundleRootDir == null) {
            throw new IllegalArgumentException("bundleRootDirName is required");
        }
        String trimmed = bundleRootDir.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("bundleRootDirName is required");
        }
        if (!trimmed.equals(bundleRootDir)) {
            throw new IllegalArgumentException("bundleRootDirName must not contain leading or trailing whitespace");
        }
        if (trimmed.startsWith("/") || trimmed.startsWith("\\")
                || trimmed.contains("\\") || trimmed.contains(":")) {
            throw new IllegalArgumentException("bundleRootDirName must be a safe relative path");
        }
        // String.split drops trailing empty strings, so "a/" would split to just "a"; this check
        // catches that case.
        if (trimmed.endsWith("/") || trimmed.contains("//")) {
            throw new IllegalArgumentException("bundleRootDirName must be a safe relative path");
        }
        // Names with several segments are allowed: "bundles/main" passes, while "bundles/../x"
        // fails on its ".." segment.
        for (String segment : trimmed.split("/")) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                throw new IllegalArgumentException("bundleRootDirName must be a safe relative path");
            }
        }
    }
}
