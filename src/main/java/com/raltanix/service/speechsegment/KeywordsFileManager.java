/*
 * Keeps a directory of keyword text files under the app's files area and fills it from a bundled
 * zip asset or from a zip fetched over HTTP. Both routes extract into a timestamped staging
 * directory, keep only entries whose names pass isKeywordFileName, and require hasValidKeywords
 * before replaceKeywordsDir swaps the staging directory into place. During the swap the previous
 * directory is held as a backup until the rename succeeds. Public methods report failures as
 * IllegalStateException or IllegalArgumentException, and finally blocks remove staging directories
 * and downloaded zips whatever the outcome.
 */
package com.raltanix.service.speechsegment;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class KeywordsFileManager {
    private final Context context;
    private final AssetManager assets;

    public KeywordsFileManager(Context context) {
        this.context = context.getApplicationContext();
        this.assets = this.context.getAssets();
    }

    /**
     * Static, so the path can be built from a raw files path without a Context; it resolves to
     * appFilesPath/sherpa-onnx/keywords, the same directory getKeywordsDir returns.
     */
    static String getKeywordsPath(String appFilesPath) {
        File sherpaDir = new File(appFilesPath, "sherpa-onnx");
        return new File(sherpaDir, "keywords").getAbsolutePath();
    }

    private File getSherpaDir() {
        return new File(context.getFilesDir(), "sherpa-onnx");
    }

    /**
     * The timestamp suffix keeps each run's staging directory apart from the live keywords
     * directory, and it shares the live directory's parent so replaceKeywordsDir can move it with
     * a rename.
     */
    private File createTempDir() {
        return new File(getSherpaDir(), "keywords_tmp_" + System.currentTimeMillis());
    }

    /**
     * Used in finally blocks so that a close failure never replaces the exception already in
     * flight or the value being returned.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies until read returns -1 and closes or flushes neither stream. On a ZipInputStream, -1
     * marks the end of the current entry only.
     */
    private static void copyStream(InputStream inputStream, FileOutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Children are deleted depth first because File.delete fails on a non-empty directory. Null or
     * missing targets return quietly, and anything that still can't be deleted is left to
     * deleteOnExit instead of raising an error.
     */
    private static void deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!target.delete()) {
            target.deleteOnExit();
        }
    }

    /**
     * Streams the body of a 2xx response into targetFile after creating its parent directory. Any
     * other status, a timeout or an I/O failure throws IOException, and a partly written file is
     * left for the caller to delete.
     */
    private void downloadFile(String url, File targetFile) throws IOException {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            File parent = targetFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Failed to create directory: " + parent);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // With a 15 s connect limit and a 30 s read limit, a stalled server ends in
            // SocketTimeoutException, which is an IOException, instead of holding the calling
            // thread.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);

            int responseCode = conn.getResponseCode();
            // Example: 304 and 404 fail here, while 200 and 204 pass; an empty 204 body later
            // fails validation because the zip holds no keyword file.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Unexpected keywords update response: " + responseCode);
            }

            inputStream = conn.getInputStream();
            outputStream = new FileOutputStream(targetFile);
            copyStream(inputStream, outputStream);
        } finally {
            // Output is closed first, then input, and the connection is dropped last. Each step
            // still runs if an earlier step was skipped because its variable stayed null.
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns true at the first line that is non-empty after trimming and does not start with '#'.
     * A file holding only blank and comment lines, or one that can't be read, counts as having no
     * keywords.
     */
    private boolean hasKeywordLines(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    return true;
                }
            }
            return false;
        } catch (IOException ignored) {
            return false;
        } finally {
            closeQuietly(reader);
        }
    }

    /** Accepts only plain names of the form keywords_NNNNNNN.txt, without path parts. */
    static boolean isKeywordFileName(String name) {
        // Example: keywords_0012345.txt passes; keywords_12345.txt fails on the stem length,
        // keywords_001234a.txt fails on the digit check, and sub/keywords_0012345.txt fails on the
        // slash.
        if (name == null
                || name.isEmpty()
                || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0
                || name.contains("..")
                || name.startsWith(".")
                || !name.startsWith("keywords_")
                || !name.endsWith(".txt")) {
            return false;
        }
        String stem = name.substring(
                "keywords_".length(),
                name.length() - ".txt".length()
        );
        // The stem is the text between the prefix and the .txt suffix, so a valid name is exactly
        // 20 characters long: 9 for the prefix, 7 digits and 4 for the suffix.
        if (stem.length() != 7) {
            return false;
        }
        for (int i = 0; i < stem.length(); i++) {
            if (!Character.isDigit(stem.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The old directory is first renamed to a timestamped backup; if that rename fails it is
     * deleted instead, so no backup exists. If moving tempDir then fails, any backup is renamed
     * back and IOException is thrown. On success the backup is deleted.
     */
    private void replaceKeywordsDir(File tempDir) throws IOException {
        File finalDir = getKeywordsDir();
        File parent = finalDir.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Failed to create sherpa internal directory: " + parent);
        }

        File backupDir = new File(getSherpaDir(), "keywords_backup_" + System.currentTimeMillis());
        boolean finalExisted = finalDir.exists();
        boolean backupReady = false;
        if (finalExisted) {
            if (finalDir.renameTo(backupDir)) {
                backupReady = true;
            } else {
                deleteRecursively(finalDir);
            }
        }

        // By this point finalDir has either been renamed away or passed to deleteRecursively.
        if (!tempDir.renameTo(finalDir)) {
            if (backupReady) {
                backupDir.renameTo(finalDir);
            }
            throw new IOException("Failed to move keywords temp directory into place");
        }
        if (backupReady) {
            deleteRecursively(backupDir);
        }
    }

    /**
     * Extracts the valid keyword files of the zip into a fresh target directory.
     */
    private void extractKeywordsZip(InputStream inputStream, File targetDir) throws IOException {
        ZipInputStream zipInputStream = null;
        try {
            // Leftovers from an earlier run are cleared so stale files can't pass validation
            // together with the new ones.
            if (targetDir.exists()) {
                deleteRecursively(targetDir);
            }
            if (!targetDir.mkdirs()) {
                throw new IOException("Failed to create keywords temp directory: " + targetDir);
            }

            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String entryName = entry.getName();
                // Directory entries are skipped. isKeywordFileName rejects any slash, so only
                // top-level files of the zip are written and nested files are dropped silently.
                if (entryName == null || entryName.endsWith("/")) {
                    zipInputStream.closeEntry();
                    continue;
                }
                if (!isKeywordFileName(entryName)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                File outputFile = new File(targetDir, entryName);
                // The canonical-path prefix check ends in a separator, so the output must resolve
                // inside targetDir. A sibling such as keywords_tmp_1x would not match
                // keywords_tmp_1/.
                String targetRoot = targetDir.getCanonicalPath() + File.separator;
                String outputPath = outputFile.getCanonicalPath();
                if (!outputPath.startsWith(targetRoot)) {
                    throw new IOException("Unsafe keywords zip entry: " + entryName);
                }

                FileOutputStream outputStream = null;
                try {
                    // FileOutputStream truncates, so a repeated entry name overwrites the earlier
                    // copy.
                    outputStream = new FileOutputStream(outputFile);
                    copyStream(zipInputStream, outputStream);
                } finally {
                    closeQuietly(outputStream);
                }
                zipInputStream.closeEntry();
            }
            // Validation runs on the files actually written, so a zip whose keyword files hold
            // only comments or blank lines is rejected before it can touch the live directory.
            if (!hasValidKeywords(targetDir)) {
                throw new IOException("Keywords zip does not contain valid keyword files");
            }
        } finally {
            closeQuietly(zipInputStream);
        }
    }

    /** Requires at least one keyword file and a keyword line in every keyword file. */
    private boolean hasValidKeywords(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        boolean hasKeywordFile = false;
        for (File file : files) {
            // Subdirectories and files with other names are ignored: they neither count toward
            // validity nor block it.
            if (file == null || !file.isFile()) {
                continue;
            }
            String name = file.getName();
            if (!isKeywordFileName(name)) {
                continue;
            }
            hasKeywordFile = true;
            if (!hasKeywordLines(file)) {
                return false;
            }
        }
        return hasKeywordFile;
    }

    public File getKeywordsDir() {
        return new File(getKeywordsPath(context.getFilesDir().getAbsolutePath()));
    }

    /**
     * Leaves an already valid directory untouched and otherwise installs the bundled keywords.zip
     * asset. The file work runs on the calling thread, and a missing or invalid asset throws
     * IllegalStateException.
     */
    public void ensureKeywords() {
        File dir = getKeywordsDir();
        if (hasValidKeywords(dir)) {
            return; // 已有就直接用
        }

        File tempDir = createTempDir();
        try {
            extractKeywordsZip(assets.open("keywords.zip"), tempDir);
            replaceKeywordsDir(tempDir);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to prepare sherpa keywords", e);
        } finally {
            // After a successful replace, tempDir has been renamed away, so this cleanup only
            // finds something when an earlier step failed.
            if (tempDir != null) {
                deleteRecursively(tempDir);
            }
        }
    }

    /**
     * Downloads to a timestamped zip in the sherpa directory, then extracts, validates and
     * installs it as ensureKeywords does, so the live directory changes only after the new files
     * pass. A null or empty url throws IllegalArgumentException; network, unzip and validation
     * failures throw IllegalStateException.
     */
    public void updateKeywords(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Missing keywords update URL");
        }

        File downloadFile = new File(getSherpaDir(), "keywords_update_" + System.currentTimeMillis() + ".zip");
        File tempDir = createTempDir();
        try {
            downloadFile(url, downloadFile);
            extractKeywordsZip(new FileInputStream(downloadFile), tempDir);
            replaceKeywordsDir(tempDir);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to update sherpa keywords", e);
        } finally {
            // The downloaded zip, even a partial one, is removed in every outcome, with
            // deleteOnExit as the fallback.
            if (downloadFile.isFile() && !downloadFile.delete()) {
                downloadFile.deleteOnExit();
            }
            if (tempDir != null) {
                deleteRecursively(tempDir);
            }
        }
    }
}
