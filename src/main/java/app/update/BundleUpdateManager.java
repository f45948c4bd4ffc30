/*
 * Runs bundle update transactions through one shared instance. init stores the context, the config
 * and the read-side installer. update then builds per-bundle storage, an asset downloader and a
 * committer, and chooses how to reach the requested version: skip it, restore a packaged zip,
 * publish an already complete staging, fetch a full zip, or apply a manifest diff that downloads
 * only changed assets. An atomic flag lets one transaction run at a time, and the staging
 * directories are cleared after each one. Static helpers unzip the full package and flatten a
 * wrapped archive layout before validating it.
 */
package app.update;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Public API for the bundle update client runtime.
 */
public class BundleUpdateManager {
    /** Shared singleton instance. */
    private static final BundleUpdateManager INSTANCE = new BundleUpdateManager();

    /**
     * Set for the whole of update, from the compare-and-set to the finally; init refuses to run
     * while it is set, so the dependencies cannot be swapped under a running transaction.
     */
    private final AtomicBoolean transactionRunning = new AtomicBoolean(false);

    private Context context;
    private BundleConfig config;
    private final ManifestParser manifestParser = new ManifestParser();
    private ManifestDownloader remoteFetcher;
    /**
     * The per-transaction fields below (storage, assetDownloader, committer) are null after init
     * and are rebuilt for the requested bundle by initEngines at the start of each update.
     */
    private ManifestDiffer planner;
    private BundlePaths storage;
    private AssetDownloader assetDownloader;
    private BundleTransaction committer;
    private BundleInstaller bundleStore;
    private static final String TAG = BundleUpdateManager.class.getSimpleName();

    /**
     * Volatile so that a thread calling update or getBundleFile sees the flag written by init on
     * another thread.
     */
    private volatile boolean initialized = false;

    /** Returns the process-wide manager instance. */
    public static BundleUpdateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes shared read-side dependencies. Must be invoked before update() or getBundleFile().
     */
    public synchronized void init(Context context, BundleConfig config) {
        if (transactionRunning.get()) {
            throw new IllegalStateException("Cannot initialize while update transaction is running");
        }
        // Keeps the application context rather than the caller's context, because the singleton
        // outlives any single caller.
        this.context = context.getApplicationContext();
        this.config = config;
        this.remoteFetcher = new ManifestDownloader(config, manifestParser);
        this.planner = new ManifestDiffer();
        // Drops components built from a previous config; update rebuilds them through initEngines
        // before using them.
        this.storage = null;
        this.assetDownloader = null;
        this.committer = null;
        this.bundleStore = new BundleInstaller(
                this.context,
                manifestParser,
                config.getRootDirName()
        );
        this.initialized = true;
    }

    /**
     * Runs an update transaction on the calling thread.
     *
     * @param baseUrl remote host root
     * @param bundleName logical bundle name, for example {@code web}, {@code common}, {@code assets}
     * @param newVersion target bundle version
     * @param force when true, always use full update by zip package
     * @param listener global transaction listener; may be null
     */
    public void update(String baseUrl, String bundleName, String newVersion, boolean force, ProgressListener listener) {
        // Initialization and argument errors are thrown to the caller; they happen before the
        // transaction flag is taken, so they never reach the listener.
        ensureInitialized();
        validateArgs(baseUrl, bundleName, newVersion);
        // A second concurrent caller gets an "error" stage and returns before the try, so its
        // finally does not clear the flag or the staging that belongs to the running transaction.
        if (!transactionRunning.compareAndSet(false, true)) {
            notifyListener(listener, "error", 0, 0, null, new ManifestException("Another update transaction is already running"));
            return;
        }
        try {
            initEngines(bundleName);
            notifyListener(listener, "checking", 0, 0, null, null);
            storage.ensureBundleRoot();
            UpdateDecider.UpdateSource source = UpdateDecider.select(
                    newVersion,
                    bundleStore.getCurrentVersion(bundleName),
                    force,
                    bundleStore.isPublished(bundleName),
                    bundleStore.isPackaged(bundleName)
            );
            if (source == UpdateDecider.UpdateSource.USE_PUBLISHED) {
                notifyListener(listener, "skipped", 1, 1, newVersion, null);
                return;
            }
            // If extracting the packaged zip fails, the failure is only logged and control falls
            // through to the network paths below.
            if (source == UpdateDecider.UpdateSource.RESTORE_PRELOADED) {
                try {
                    notifyListener(listener, "planning", 0, 0, bundleName + ".zip", null);
                    bundleStore.extractPackaged(bundleName);
                    notifyListener(listener, "finished", 1, 1, newVersion, null);
                    return;
                } catch (ManifestException packagedFailure) {
                    Log.w(TAG, "Failed to publish packaged web bundle: " + bundleName + ".zip, fallback to network.", packagedFailure);
                }
            }
            VersionManifest localVersionManifest = readLocalVersionManifest();
            // When not forced and the local version manifest already names the target version with
            // complete storage, the staged files are published without any network access; for
            // example local "2.0", target "2.0" and complete storage lead to "publish-installed".
            if (!force && localVersionManifest != null && newVersion.equals(localVersionManifest.getVersion()) && storage.isComplete()) {
                notifyListener(listener, "planning", 0, 0, "publish-installed", null);
                bundleStore.publishStaged(bundleName, storage);
                notifyListener(listener, "finished", 1, 1, newVersion, null);
                return;
            }
            // Forced updates and incomplete storage both take the full zip path, because a diff
            // needs a complete local base to compare against.
            if (force || !storage.isComplete()) {
                notifyListener(listener, "planning", 0, 0, "full-update", null);
                downloadFullZip(baseUrl, bundleName, newVersion, listener);
                bundleStore.publishStaged(bundleName, storage);
                notifyListener(listener, "finished", 1, 1, newVersion, null);
                return;
            }
            applyPatch(baseUrl, bundleName, newVersion, listener);
            bundleStore.publishStaged(bundleName, storage);
            notifyListener(listener, "finished", 1, 1, newVersion, null);
        } catch (Exception e) {
            notifyListener(listener, "error", 0, 0, null, e);
        } finally {
            // Staging is cleared while the flag is still set, so a new transaction cannot start
            // writing staging files before this cleanup has finished.
            cleanup();
            transactionRunning.set(false);
        }
    }

    /**
     * Downloads one full update zip package and stages it locally.
     */
    private void downloadFullZip(String baseUrl, String bundleName, String newVersion, ProgressListener listener) throws ManifestException {
        ManifestException lastFailure = null;
        // With maxRetries 1 there are 2 attempts; each attempt starts from an empty stage
        // directory, so files from a failed attempt are not mixed in.
        int attempts = config.getMaxRetries() + 1;
        for (int i = 1; i <= attempts; i++) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                storage.clearStage();
                File zipFile = new File(storage.getStageDir(), "bundle.zip.download");
                FileUtils.ensureParentDirs(zipFile);
                String zipUrl = UrlPaths.zipPath(baseUrl, bundleName, newVersion);
                connection = HttpConnections.openConnection(zipUrl, config);
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new ManifestException("Unexpected response code " + status + " for " + zipUrl);
                }
                // getContentLength returns -1 when the server sends no length, so the reported
                // total can be -1 while done grows.
                int total = connection.getContentLength();
                inputStream = new BufferedInputStream(HttpConnections.openResponseStream(connection));
                outputStream = new FileOutputStream(zipFile, false);
                byte[] buffer = new byte[8192];
                int done = 0;
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    done += read;
                    // Progress is reported after every chunk of up to 8192 bytes, so a large zip
                    // produces many "downloading" callbacks.
                    notifyListener(listener, "downloading", done, total, zipUrl, null);
                }
                // Streams and connection are closed and nulled before unzip, so the zip is fully
                // written before ZipFile opens it and finally does not close them a second time.
                outputStream.flush();
                FileUtils.closeQuietly(outputStream);
                outputStream = null;
                FileUtils.closeQuietly(inputStream);
                inputStream = null;
                connection.disconnect();
                connection = null;
                unzip(zipFile, storage.getStageDir());
                FileUtils.deleteRecursively(zipFile);
                // Flattening a wrapper directory has to come before the layout check, or an
                // archive with a single root folder would be rejected.
                normalizeFullUpdateZip(storage.getStageDir());
                requireFullUpdateLayout(storage.getStageDir());
                String versionText = FileUtils.readFileText(storage.getStagedVersionManifest());
                VersionManifest versionManifest = manifestParser.parseVersionManifest(versionText);
                // The staged version manifest must name exactly the requested version, or the
                // attempt fails and is retried.
                if (!newVersion.equals(versionManifest.getVersion())) {
                    throw new ManifestException("Stage version.manifest mismatch. expected=" + newVersion + ", actual=" + versionManifest.getVersion());
                }
                String projectText = FileUtils.readFileText(storage.getStagedProjectManifest());
                // Parsed only to validate the staged project manifest.
                manifestParser.parseProjectManifest(projectText);
                notifyListener(listener, "committing", 0, 0, newVersion, null);
                committer.commitFullTransaction();
                return;
            } catch (Exception e) {
                // Every exception, validation failures included, counts as a failed attempt;
                // ManifestException is kept as it is, and other exceptions are wrapped with the
                // attempt number.
                lastFailure = e instanceof ManifestException ? (ManifestException) e
                        : new ManifestException("Failed full update by zip on attempt " + i, e);
            } finally {
                FileUtils.closeQuietly(outputStream);
                FileUtils.closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        if (lastFailure != null) throw lastFailure;
        else throw new ManifestException("Failed full update by zip");
    }

    /**
     * Downloads remote project/version manifests, computes diff, then downloads changed assets only.
     */
    private void applyPatch(String baseUrl, String bundleName, String newVersion, ProgressListener listener) throws ManifestException {
        // The local project manifest is null when none has been stored yet or the stored text is
        // blank.
        ProjectManifest localProjectManifest = readLocalProjectManifest();
        String remoteVersionPath = UrlPaths.versionManifestPath(baseUrl, bundleName, newVersion);
        ManifestDownloader.VersionResult versionResult = remoteFetcher.fetchVersionManifest(remoteVersionPath);
        VersionManifest versionManifest = versionResult.getVersion();
        if (!newVersion.equals(versionManifest.getVersion())) {
            throw new ManifestException("Remote version.manifest mismatch. expected=" + newVersion + ", actual=" + versionManifest.getVersion());
        }
        // The project manifest location comes from the remote version manifest; when that resolves
        // to null, the conventional path under baseUrl is used.
        String projectPath = UrlPaths.resolveUrl(versionManifest.getPackageUrl(), versionManifest.getVersion(), versionManifest.getRemoteManifestUrl());
        if (projectPath == null) {
            projectPath = UrlPaths.projectManifestPath(baseUrl, bundleName, newVersion);
        }
        ManifestDownloader.ProjectResult projectResult = remoteFetcher.fetchProjectManifest(projectPath);
        ProjectManifest remoteProjectManifest = projectResult.getProject();
        ManifestDiff diff = planner.compare(localProjectManifest, remoteProjectManifest);
        // The planning message summarises the diff, for example "add=3,replace=1,delete=2", with
        // the total change count as both done and total.
        notifyListener(
                listener,
                "planning",
                diff.getTotalCount(),
                diff.getTotalCount(),
                "add=" + diff.getAdded().size() + ",replace=" + diff.getReplaced().size() + ",delete=" + diff.getDeleted().size(),
                null
        );
        try {
            // Staging is cleared before the new remote manifests are written, so nothing left from
            // an earlier transaction is committed with them.
            storage.clearStaging();
            storage.writeManifests(versionResult.getContent(), projectResult.getContent());
        } catch (IOException e) {
            throw new ManifestException("Failed to write staging manifests", e);
        }
        // Both branches commit the diff; assets are downloaded first only when the diff has added
        // or replaced entries.
        if (diff.needsDownload()) {
            assetDownloader.download(remoteProjectManifest, diff, listener);
            notifyListener(listener, "committing", 0, 0, newVersion, null);
            committer.commitTransaction(diff, versionResult.getContent(), projectResult.getContent());
        }else{
            notifyListener(listener, "committing", 0, 0, newVersion, null);
            committer.commitTransaction(diff, versionResult.getContent(), projectResult.getContent());
        }
    }

    /**
     * Builds per-transaction components after bundle name validation.
     */
    private synchronized void initEngines(String bundleName) {
        // Validates again, since this is also the point where the bundle name becomes part of the
        // storage paths.
        BundleFiles.validateBundleName(bundleName);
        this.storage = new BundlePaths(context, config, bundleName);
        this.assetDownloader = new AssetDownloader(config, storage);
        this.committer = new BundleTransaction(storage);
    }

    /**
     * Returns local project manifest if present, otherwise null.
     */
    private ProjectManifest readLocalProjectManifest() throws ManifestException {
        try {
            String text = storage.readProjectManifest();
            // A missing or whitespace-only manifest is treated as absent, not as a parse error.
            if (text == null || text.trim().isEmpty()) return null;
            return manifestParser.parseProjectManifest(text);
        } catch (IOException e) {
            throw new ManifestException("Failed to read local project.manifest", e);
        }
    }

    /**
     * Returns local version manifest if present, otherwise null.
     */
    private VersionManifest readLocalVersionManifest() throws ManifestException {
        try {
            String text = storage.readVersionManifest();
            if (text == null || text.trim().isEmpty()) return null;
            return manifestParser.parseVersionManifest(text);
        } catch (IOException e) {
            throw new ManifestException("Failed to read local version.manifest", e);
        }
    }

    /**
     * Throws when the manager is used before {@link #init(Context, BundleConfig)}.
     */
    private void ensureInitialized() {
        // Also checks context and config, so a flag set without them still counts as
        // uninitialized.
        if (!initialized || context == null || config == null) {
            throw new IllegalStateException("BundleUpdateManager is not initialized");
        }
    }

    /**
     * Validates required update inputs before the transaction starts.
     */
    private void validateArgs(String baseUrl, String bundleName, String newVersion) {
        // Only the trimmed copy is checked; the original strings are passed on unchanged, so " 2.0
        // " passes validation and is later compared with its spaces.
        if (trimToNull(baseUrl) == null) {
            throw new IllegalArgumentException("baseURL is required");
        }
        if (trimToNull(bundleName) == null) {
            throw new IllegalArgumentException("bundleName is required");
        }
        BundleFiles.validateBundleName(bundleName);
        if (trimToNull(newVersion) == null) {
            throw new IllegalArgumentException("newVersion is required");
        }
    }

    /**
     * Trims an input string and converts empty values to null.
     */
    private String trimToNull(String value) {
        if (value == null) return null;
        String v = value.trim();
        return v.isEmpty() ? null : v;
    }

    /**
     * Emits one status update through the public progress listener.
     */
    private void notifyListener(ProgressListener listener, String stage, int done, int total, String message, Exception error) {
        if (listener != null) {
            // Every stage is delivered through onProgress. The error is non-null only for the
            // "error" stage.
            listener.onProgress(stage, done, total, message, error);
        }
    }

    /**
     * Improves full zip layout compatibility.
     * Supported input layouts:
     * 1. direct: data/, version.manifest, project.manifest
     * 2. one-level wrapper: single root dir wraps full update files
     * 3. macOS archive wrapper: __MACOSX + real root dir
     * 4. Finder metadata: .DS_Store or ._* entries + real root dir
     */
    static void normalizeFullUpdateZip(File stageDir) throws IOException, ManifestException {
        // An archive already in the direct layout is left untouched.
        if (isFullUpdateLayout(stageDir)) {
            return;
        }
        File wrapperDir = findSingleRootDir(stageDir);
        // With no single usable wrapper the stage is left as it is, and requireFullUpdateLayout
        // then rejects it.
        if (wrapperDir == null) {
            return;
        }
        File[] children = wrapperDir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(stageDir, child.getName());
            // Fails instead of overwriting when the stage root already holds an entry with the
            // same name as a wrapper child.
            if (target.exists()) {
                throw new ManifestException("Cannot normalize full update zip layout because target exists: " + child.getName());
            }
            moveFile(child, target);
        }
        // Only the wrapper is removed; junk entries such as __MACOSX stay in the stage directory.
        FileUtils.deleteRecursively(wrapperDir);
    }

    /**
     * Verifies that the staged zip contains the required full-update layout.
     */
    static void requireFullUpdateLayout(File stageDir) throws ManifestException {
        if (!isFullUpdateLayout(stageDir)) {
            throw new ManifestException("Invalid full update zip layout. Required: data/, version.manifest, project.manifest");
        }
    }

    private static boolean isFullUpdateLayout(File dir) {
        return new File(dir, "data").isDirectory()
                && new File(dir, "project.manifest").isFile()
                && new File(dir, "version.manifest").isFile();
    }

    /**
     * Returns a directory only when it is the one non-junk child and holds the full layout itself;
     * any non-junk file, a directory without that layout, or a second such directory gives null.
     */
    private static File findSingleRootDir(File stageDir) {
        File[] children = stageDir.listFiles();
        if (children == null) {
            return null;
        }
        File candidate = null;
        for (File child : children) {
            if (isJunkFile(child)) {
                continue;
            }
            if (!child.isDirectory()) {
                return null;
            }
            if (!isFullUpdateLayout(child)) {
                return null;
            }
            if (candidate != null) {
                return null;
            }
            candidate = child;
        }
        return candidate;
    }

    private static boolean isJunkFile(File file) {
        String name = file.getName();
        return "__MACOSX".equals(name)
                || ".DS_Store".equals(name)
                || name.startsWith("._");
    }

    private static void moveFile(File source, File target) throws IOException {
        FileUtils.ensureParentDirs(target);
        // Tries a rename first and falls back to copying and then deleting the source when the
        // rename does not succeed.
        if (source.renameTo(target)) {
            return;
        }
        FileUtils.copyRecursively(source, target);
        FileUtils.deleteRecursively(source);
    }

    /**
     * Clears temporary staging directories after every update transaction.
     */
    private void cleanup() {
        // Each clear has its own try, so a failure clearing one directory still lets the other be
        // cleared.
        try {
            if (storage != null) storage.clearStaging();
        } catch (IOException ignored) {
        }
        try {
            if (storage != null) storage.clearStage();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the effective local bundle directory for read-side consumers.
     */
    public File getBundleFile(String bundleName) {
        ensureInitialized();
        if (trimToNull(bundleName) == null) {
            throw new IllegalArgumentException("bundleName is required");
        }
        BundleFiles.validateBundleName(bundleName);
        return bundleStore.getBundleDir(bundleName);
    }


    /**
     * Extracts a downloaded full update zip into the target directory,
     * rejecting entries whose path would resolve outside of it.
     */
    static void unzip(File zipFile, File targetDir) throws IOException, ManifestException {
        try (ZipFile zf = new ZipFile(zipFile)) {
            // The separator is appended so that a sibling such as "stage2" does not pass a prefix
            // check against "stage"; an entry like "../x" resolves outside the target and is
            // rejected before anything is written.
            String targetPrefix = targetDir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File outFile = new File(targetDir, entry.getName());
                String resolvedPath = outFile.getCanonicalPath();
                if (!resolvedPath.startsWith(targetPrefix)) {
                    throw new ManifestException("Unsafe zip entry path: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // Re-checking existence after mkdirs fails accepts a directory that appeared
                    // between the two checks.
                    if (!outFile.exists() && !outFile.mkdirs() && !outFile.exists()) {
                        throw new IOException("Failed to create directory: " + outFile.getAbsolutePath());
                    }
                    continue;
                }
                FileUtils.ensureParentDirs(outFile);
                // Files are created or truncated, so an entry repeated in the archive is written
                // again from the start.
                try (InputStream in = zf.getInputStream(entry); FileOutputStream out = new FileOutputStream(outFile, false)) {
                    FileUtils.copyStream(in, out);
                }
            }
        }
    }
}
