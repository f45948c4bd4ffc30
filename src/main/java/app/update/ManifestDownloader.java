/*
 * Downloads manifest text over HTTP with retries and parses it into a version or project manifest,
 * returning both the raw text and the parsed object. Parsing runs once, after a download has
 * succeeded, so a malformed manifest is not downloaded again.
 */
package app.update;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

class ManifestDownloader {

    /**
     * content holds the raw downloaded text and project the parsed manifest.
     */
    static class ProjectResult {
        private final ProjectManifest project;
        private final String content;

        ProjectResult(String content, ProjectManifest project) {
            this.project = project;
            this.content = content;
        }

        String getContent() {
            return content;
        }

        ProjectManifest getProject() {
            return project;
        }
    }

    /**
     * Same pairing as ProjectResult, for version.manifest: the raw text and its parsed form.
     */
    static class VersionResult {
        private final VersionManifest version;
        private final String content;

        VersionResult(String content, VersionManifest version) {
            this.version = version;
            this.content = content;
        }

        String getContent() {
            return content;
        }

        VersionManifest getVersion() {
            return version;
        }
    }

    private final BundleConfig config;
    private final ManifestParser parser;

    ManifestDownloader(BundleConfig config, ManifestParser parser) {
        this.config = config;
        this.parser = parser;
    }

    ProjectResult fetchProjectManifest(String url) throws ManifestException {
        String content = downloadWithRetry(url);
        return new ProjectResult(content, parser.parseProjectManifest(content));
    }

    VersionResult fetchVersionManifest(String url) throws ManifestException {
        String content = downloadWithRetry(url);
        return new VersionResult(content, parser.parseVersionManifest(content));
    }

    private String downloadWithRetry(String url) throws ManifestException {
        // maxRetries counts extra attempts: 0 gives one attempt and 2 gives three. A negative
        // value gives none, which ends at the generic exception below.
        int maxAttempts = config.getMaxRetries() + 1;
        ManifestException lastException = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            HttpURLConnection connection = null;
            BufferedInputStream inputStream = null;
            try {
                connection = HttpConnections.openConnection(url, config);
                int responseCode = connection.getResponseCode();
                // Any status outside 200 to 299, such as 304 or 404, is rejected before the body
                // is read.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new ManifestException("Unexpected response code " + responseCode + " for " + url);
                }

                inputStream = new BufferedInputStream(HttpConnections.openResponseStream(connection));
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                FileUtils.copyStream(inputStream, outputStream);
                // The whole body is buffered in memory and decoded as UTF-8 after any gzip
                // decoding.
                return outputStream.toString("UTF-8");
            } catch (IOException exception) {
                // Only IOExceptions lead to another attempt, with no delay in between; the kept
                // exception is the latest and names its attempt number.
                lastException = new ManifestException("Failed to download " + url + " on attempt " + attempt, exception);
            } finally {
                // Each attempt closes its stream and disconnects before the next one starts.
                FileUtils.closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        if (lastException != null) {
            throw lastException;
        }
        throw new ManifestException("Failed to download " + url);
    }
}
