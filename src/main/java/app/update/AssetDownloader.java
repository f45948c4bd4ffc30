/*
 * Downloads every added or replaced asset of a manifest diff, running one task per asset on a
 * fixed-size thread pool. download turns the public ProgressListener into a narrower per-asset
 * callback. downloadAssets submits the paths and waits on every future. downloadAsset fetches one
 * asset into a sibling temp file, checks its size and MD5 against the manifest entry, then moves
 * it over the target file. The config supplies pool size, retry count and connection settings, and
 * the storage maps each asset path to its target file.
 */
package app.update;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Concurrent asset downloader that writes changed assets to the staging overlay.
 */
class AssetDownloader {
    private final BundleConfig config;
    private final BundlePaths storage;

    AssetDownloader(BundleConfig config, BundlePaths storage) {
        this.config = config;
        this.storage = storage;
    }

    void download(ProjectManifest project, ManifestDiff diff, ProgressListener listener) throws ManifestException {
        // A null listener gives a null callback, so downloadAssets skips reporting; otherwise each
        // finished asset is reported under the "downloading" stage with no error.
        downloadAssets(project, diff, listener == null ? null : new AssetProgressCallback() {
            @Override
            public void onProgress(int done, int total, String path) {
                listener.onProgress("downloading", done, total, path, null);
            }
        });
    }

    /**
     * Downloads only added and replaced assets with bounded concurrency and per-asset retry.
     */
    private void downloadAssets(ProjectManifest project, ManifestDiff diff, AssetProgressCallback listener) throws ManifestException {
        // Deleted paths are never downloaded; added paths come before replaced ones, and an empty
        // list returns before any thread pool is created.
        List<String> paths = new ArrayList<>();
        paths.addAll(diff.getAdded());
        paths.addAll(diff.getReplaced());
        if (paths.isEmpty()) {
            return;
        }

        // A non-positive maximum concurrency makes Executors throw IllegalArgumentException here,
        // outside the try, so it reaches the caller without being wrapped.
        ExecutorService pool = Executors.newFixedThreadPool(config.getMaxConcurrency());
        AtomicInteger completed = new AtomicInteger(0);
        List<Future<Void>> futures = new ArrayList<>();
        try {
            for (String path : paths) {
                Callable<Void> task = new Callable<Void>() {
                    @Override
                    public Void call() throws ManifestException {
                        downloadAsset(project, path);
                        if (listener != null) {
                            // Tasks finish in any order, so done counts completed assets rather
                            // than giving the index of path; with 5 paths the calls carry done 1
                            // through 5 and total 5.
                            listener.onProgress(completed.incrementAndGet(), paths.size(), path);
                        } else {
                            completed.incrementAndGet();
                        }
                        return null;
                    }
                };
                futures.add(pool.submit(task));
            }
            for (Future<Void> future : futures) {
                // Waits in submission order; the first failed task it reaches surfaces as an
                // ExecutionException, which the catch wraps again in a ManifestException.
                future.get();
            }
        } catch (Exception e) {
            // Once any asset fails, cancelling with interruption stops queued and running
            // downloads, and shutdownNow in finally releases the pool threads on success and on
            // failure alike.
            for (Future<Void> future : futures) {
                future.cancel(true);
            }
            throw new ManifestException("Failed during concurrent asset download", e);
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * Downloads a single asset into temp file, verifies size/md5, then moves it into overlay.
     */
    private void downloadAsset(ProjectManifest project, String path) throws ManifestException {
        VersionedPath entry = project.getAssets().get(path);
        if (entry == null) {
            throw new ManifestException("Missing asset metadata for " + path);
        }
        // With maxRetries 2 there are 3 attempts; only an IOException leads to another attempt,
        // while a ManifestException from the status, size or MD5 checks leaves the loop at once.
        int maxAttempts = config.getMaxRetries() + 1;
        ManifestException lastFailure = null;
        for (int i = 1; i <= maxAttempts; i++) {
            File targetFile = storage.resolveDownload(path);
            // The body is written to the target path plus ".download" and moved into place only
            // after both checks pass, so a partial body never sits at the target path.
            File tempFile = new File(targetFile.getAbsolutePath() + ".download");
            HttpURLConnection connection = null;
            BufferedInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                FileUtils.ensureParentDirs(tempFile);
                String assetUrl = UrlPaths.dataPath(project.getPackageUrl(), project.getVersion(), path);
                connection = HttpConnections.openConnection(assetUrl, config);
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new ManifestException("Unexpected response code " + status + " for asset " + path);
                }
                inputStream = new BufferedInputStream(HttpConnections.openResponseStream(connection));
                outputStream = new FileOutputStream(tempFile, false);
                FileUtils.copyStream(inputStream, outputStream);
                if (tempFile.length() != entry.getSize()) {
                    throw new ManifestException("Size mismatch for " + path);
                }
                String actualMd5 = FileDigest.computeMd5(tempFile);
                if (!entry.getMd5().equalsIgnoreCase(actualMd5)) {
                    throw new ManifestException("MD5 mismatch for " + path);
                }
                if (targetFile.exists()) {
                    FileUtils.deleteRecursively(targetFile);
                }
                FileUtils.moveFile(tempFile, targetFile);
                return;
            } catch (IOException e) {
                lastFailure = new ManifestException("Failed to download asset " + path + " on attempt " + i, e);
            } finally {
                FileUtils.closeQuietly(outputStream);
                FileUtils.closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    // A leftover temp file is removed after each attempt, and a failure to delete
                    // it is ignored so it cannot replace the attempt's own result.
                    if (tempFile.exists()) FileUtils.deleteRecursively(tempFile);
                } catch (IOException ignored) {
                }
            }
        }
        throw lastFailure == null ? new ManifestException("Failed to download asset " + path) : lastFailure;
    }

    /** Progress callback shared by concurrent downloads. */
    private interface AssetProgressCallback {
        void onProgress(int done, int total, String path);
    }
}
