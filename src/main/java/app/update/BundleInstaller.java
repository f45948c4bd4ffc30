/*
 * Installs web bundles into a directory under the app's files dir, either by unpacking a zip from
 * the APK assets or by copying a data directory and its two manifests. Both routes pass a
 * BundleWriter to publishAtomically. It fills a sibling staging directory, then swaps it over the
 * target, keeping the old bundle as a backup until the swap succeeds. A bundle counts as installed
 * only when its root holds a data directory plus version.manifest and project.manifest. The
 * current version comes from the published version.manifest, with a version string from the
 * application meta-data as the fallback.
 */
package app.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class BundleInstaller {

    private final Context context;
    private final ManifestParser manifestParser;
    /**
     * Name of the directory under the files dir that holds the bundles; it is validated before
     * being stored, so a rejected name fails construction.
     */
    private final String rootDirName;

    BundleInstaller(Context context, ManifestParser manifestParser, String rootDirName) {
        this.context = context.getApplicationContext();
        this.manifestParser = manifestParser;
        BundleFiles.validateBundleRootDir(rootDirName);
        this.rootDirName = rootDirName;
    }

    /**
     * Meta-data key for a bundle's packaged version, e.g. bundle "main" gives "web-main-version";
     * unlike getZipFileName, the name is not validated here.
     */
    static String getVersionKey(String bundleName) {
        return "web-" + bundleName + "-version";
    }

    /**
     * Asset name of the packaged zip, e.g. "main" becomes "main.zip"; validating first means
     * isPackaged and extractPackaged are both checked too.
     */
    static String getZipFileName(String bundleName) {
        BundleFiles.validateBundleName(bundleName);
        return bundleName + ".zip";
    }

    /**
     * A null or missing root, a root that is a plain file, or any missing data directory or
     * manifest makes this false.
     */
    static boolean isInstalled(File bundleRoot) {
        return bundleRoot != null
                && bundleRoot.exists()
                && bundleRoot.isDirectory()
                && new File(bundleRoot, "data").isDirectory()
                && new File(bundleRoot, "version.manifest").isFile()
                && new File(bundleRoot, "project.manifest").isFile();
    }

    // Returns null for entries that should be skipped (macOS metadata, empty segments).
    private static String normalizeEntryPath(String entryName) {
        if (entryName == null) {
            return null;
        }

        // Backslashes become slashes and leading slashes are dropped, so "\data\a.js" and
        // "/data/a.js" both become "data/a.js" and resolve under the destination.
        String normalizedPath = entryName.replace('\\', '/');
        while (normalizedPath.startsWith("/")) {
            normalizedPath = normalizedPath.substring(1);
        }
        if (normalizedPath.isEmpty() || normalizedPath.startsWith("__MACOSX/")) {
            return null;
        }

        // A doubled slash such as "data//a.js" yields an empty segment and skips the entry. A
        // trailing slash does not, because split drops trailing empty strings, so the directory
        // entry "data/" survives as "data".
        String[] segments = normalizedPath.split("/");
        for (String segment : segments) {
            if (segment.isEmpty()) {
                return null;
            }
            // One such segment anywhere drops the entry, so everything beneath a "._" directory is
            // skipped too.
            if (segment.startsWith("._") || ".DS_Store".equals(segment)) {
                return null;
            }
        }
        if (!"version.manifest".equals(normalizedPath)) {
            "project.manifest".equals(normalizedPath);
        }
        return normalizedPath;
    }

    // Builds the bundle in a sibling staging directory and swaps it in, keeping the
    // previous bundle as a backup so it can be restored if the swap fails.
    private static void publishAtomically(final File targetBundleDir, BundleWriter bundleWriter) throws ManifestException {
        File parentDir = targetBundleDir.getParentFile();
        // Staging and backup are siblings of the target rather than children, so the swap moves
        // whole directories within one parent and never touches the target's contents.
        File stagingDir = new File(parentDir, targetBundleDir.getName() + ".publish-staging");
        File backupDir = new File(parentDir, targetBundleDir.getName() + ".publish-backup");

        boolean movedBackup = false;
        try {
            // The trailing exists() check covers the directory appearing between the first check
            // and mkdirs, which would make mkdirs return false.
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs() && !parentDir.exists()) {
                throw new IOException("Failed to create directory: " + parentDir.getAbsolutePath());
            }

            // Leftovers from an earlier interrupted publish are removed so staging starts empty
            // and the backup name is free.
            FileUtils.deleteRecursively(stagingDir);
            FileUtils.deleteRecursively(backupDir);

            if (!stagingDir.exists() && !stagingDir.mkdirs() && !stagingDir.exists()) {
                throw new IOException("Failed to create directory: " + stagingDir.getAbsolutePath());
            }
            bundleWriter.writeBundle(stagingDir);

            // With no previous bundle nothing is backed up and movedBackup stays false, so a
            // failed swap leaves no bundle at all.
            if (targetBundleDir.exists()) {
                FileUtils.moveFile(targetBundleDir, backupDir);
                movedBackup = true;
            }

            FileUtils.moveFile(stagingDir, targetBundleDir);
            FileUtils.deleteRecursively(backupDir);
        } catch (Exception exception) {
            try {
                // Restores only when the target is missing and this call moved the old bundle
                // aside; an existing target, new or old, is left alone.
                if (!targetBundleDir.exists() && movedBackup && backupDir.exists()) {
                    FileUtils.moveFile(backupDir, targetBundleDir);
                }
            } catch (IOException rollbackException) {
                // A failed rollback is reported instead of the original error; the outer finally
                // then keeps the backup, because the target is missing.
                throw new ManifestException("Failed to rollback published bundle", rollbackException);
            } finally {
                try {
                    FileUtils.deleteRecursively(stagingDir);
                } catch (IOException ignored) {
                }
            }

            if (exception instanceof ManifestException) {
                throw (ManifestException) exception;
            }
            throw new ManifestException("Failed to publish bundle to public directory", exception);
        } finally {
            try {
                // After a successful swap the staging directory is already gone, so this delete
                // does nothing; cleanup errors are swallowed so they never replace the outcome.
                FileUtils.deleteRecursively(stagingDir);
            } catch (IOException ignored) {
            }
            try {
                // With no bundle in place, neither the new one nor the restored one, the backup is
                // the only copy of the previous bundle and stays.
                if (targetBundleDir.exists()) {
                    FileUtils.deleteRecursively(backupDir);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Sources are checked inside the writer before anything is copied; a missing one throws
     * ManifestException, which publishAtomically rethrows unwrapped, and the target stays as it
     * was.
     */
    static void installBundle(final File dataDir, final File versionManifest, final File projectManifest, File targetBundleDir) throws ManifestException {
        publishAtomically(targetBundleDir, new BundleWriter() {
            @Override
            public void writeBundle(File stagingDir) throws IOException, ManifestException {
                if (!dataDir.isDirectory()) {
                    throw new ManifestException("Installed bundle data directory is missing");
                }
                if (!versionManifest.isFile() || !projectManifest.isFile()) {
                    throw new ManifestException("Installed bundle manifests are missing");
                }

                File targetDataDir = new File(stagingDir, "data");
                if (!targetDataDir.mkdirs() && !targetDataDir.exists()) {
                    throw new IOException("Failed to create directory: " + targetDataDir.getAbsolutePath());
                }
                FileUtils.copyDirectory(dataDir, targetDataDir);
                FileUtils.copyFile(versionManifest, new File(stagingDir, "version.manifest"));
                FileUtils.copyFile(projectManifest, new File(stagingDir, "project.manifest"));
                validateBundleDir(stagingDir);
            }
        });
    }

    /**
     * unzip consumes and closes the stream. A zip lacking data/, version.manifest or
     * project.manifest at its top level fails validation and is never swapped in.
     */
    static void installFromZip(final InputStream inputStream, File targetBundleDir) throws ManifestException {
        publishAtomically(targetBundleDir, new BundleWriter() {
            @Override
            public void writeBundle(File stagingDir) throws IOException, ManifestException {
                BundleInstaller.unzip(inputStream, stagingDir);
                BundleInstaller.validateBundleDir(stagingDir);
            }
        });
    }

    /**
     * Returns the trimmed version from bundleRoot/version.manifest. A missing or whitespace-only
     * file gives the trimmed fallback, or null if that is blank. Parse errors are thrown rather
     * than falling back, e.g. a version of " 1.2 " gives "1.2".
     */
    static String readPublishedVersion(File bundleRoot, ManifestParser manifestParser, String fallbackVersion) throws ManifestException {
        File versionFile = new File(bundleRoot, "version.manifest");
        if (!versionFile.isFile()) {
            return trimToNull(fallbackVersion);
        }
        try {
            String manifestContent = FileUtils.readFileText(versionFile);
            if (manifestContent == null || manifestContent.trim().isEmpty()) {
                return trimToNull(fallbackVersion);
            }
            VersionManifest versionManifest = manifestParser.parseVersionManifest(manifestContent);
            String version = trimToNull(versionManifest.getVersion());
            return version == null ? trimToNull(fallbackVersion) : version;
        } catch (IOException exception) {
            throw new ManifestException("Failed to read published bundle version", exception);
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static void unzip(InputStream inputStream, File destinationDirectory) throws IOException, ManifestException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
            // The trailing separator makes the prefix test exact: with destination /x/stage, a
            // path under /x/stage-other would otherwise pass startsWith.
            String destinationPath = destinationDirectory.getCanonicalPath() + File.separator;
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) {
                    return;
                }

                String normalizedEntryName = normalizeEntryPath(zipEntry.getName());
                if (normalizedEntryName == null) {
                    zipInputStream.closeEntry();
                    continue;
                }

                // Reject entries that resolve outside the destination directory.
                File outputFile = new File(destinationDirectory, normalizedEntryName);
                String outputPath = outputFile.getCanonicalPath();
                // Canonical paths resolve "..", so with destination /x/stage, "data/../../a.js"
                // becomes /x/a.js and "data/.." becomes /x/stage itself. Both lack the "/x/stage/"
                // prefix and abort the whole unzip.
                if (!outputPath.startsWith(destinationPath)) {
                    throw new ManifestException("Unsafe zip entry path: " + zipEntry.getName());
                }

                if (zipEntry.isDirectory()) {
                    if (!outputFile.exists() && !outputFile.mkdirs() && !outputFile.exists()) {
                        throw new IOException("Failed to create directory: " + outputFile.getAbsolutePath());
                    }
                } else {
                    FileUtils.ensureParentDirs(outputFile);
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(outputFile, false);
                        // ZipInputStream returns -1 at the end of the current entry, so only this
                        // entry is copied; the last of any duplicate names wins because the file
                        // is truncated, not appended.
                        FileUtils.copyStream(zipInputStream, fileOutputStream);
                    } finally {
                        FileUtils.closeQuietly(fileOutputStream);
                    }
                }
                zipInputStream.closeEntry();
            }
        }
    }

    private static void validateBundleDir(File bundleRoot) throws ManifestException {
        if (!isInstalled(bundleRoot)) {
            throw new ManifestException("Published bundle is missing required data directory or manifests");
        }
    }

    File getBundleDir(String bundleName) {
        return BundleFiles.bundleFile(context.getFilesDir(), rootDirName, bundleName);
    }

    /**
     * Any IOException while opening the asset, not only its absence, counts as not packaged; the
     * probe stream is closed in finally.
     */
    boolean isPackaged(String bundleName) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(getZipFileName(bundleName));
            return true;
        } catch (IOException exception) {
            return false;
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    boolean isPublished(String bundleName) {
        return isInstalled(getBundleDir(bundleName));
    }

    void extractPackaged(String bundleName) throws ManifestException {
        try (InputStream inputStream = context.getAssets().open(getZipFileName(bundleName))) {
            installFromZip(inputStream, getBundleDir(bundleName));
        } catch (IOException exception) {
            throw new ManifestException("Failed to read packaged web bundle zip", exception);
        }
    }

    /**
     * Copies paths' live data directory and top-level manifests, not its stage or staging copies,
     * to this installer's bundle directory.
     */
    void publishStaged(String bundleName, BundlePaths paths) throws ManifestException {
        installBundle(
                paths.getActiveDir(),
                paths.getVersionManifest(),
                paths.getProjectManifest(),
                getBundleDir(bundleName)
        );
    }

    /**
     * A non-string meta-data value is turned into text, so an integer 3 gives "3". Missing
     * meta-data, a missing key or a blank value gives null.
     */
    String getPackagedVersion(String bundleName) throws ManifestException {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            BaseBundle metaData = applicationInfo == null ? null : applicationInfo.metaData;
            if (metaData == null) {
                return null;
            }

            Object versionValue = metaData.get(getVersionKey(bundleName));
            String version = versionValue == null ? null : String.valueOf(versionValue);
            return trimToNull(version);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new ManifestException("Failed to read packaged bundle version", exception);
        }
    }

    String getCurrentVersion(String bundleName) throws ManifestException {
        // The packaged version is read first, as an argument, so a failure there throws even when
        // the published manifest has a version.
        return readPublishedVersion(getBundleDir(bundleName), manifestParser, getPackagedVersion(bundleName));
    }

    /**
     * Writes a complete bundle into the given directory; publishAtomically always passes its fresh
     * staging directory and swaps it in only if this returns normally.
     */
    private interface BundleWriter {
        void writeBundle(File bundleRoot) throws IOException, ManifestException;
    }
}
