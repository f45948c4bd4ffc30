/*
 * Opens GET connections with the config's timeouts, caching off and gzip requested. connect() runs
 * before returning. The response body is wrapped in a gzip decoder when the server reports gzip
 * encoding.
 */
package app.update;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

abstract class HttpConnections {

    static InputStream openResponseStream(HttpURLConnection connection) throws IOException {
        InputStream inputStream = new BufferedInputStream(connection.getInputStream());
        String contentEncoding = connection.getContentEncoding();
        // Matches case-insensitively and by substring, so "gzip", "GZIP" and "x-gzip" all decode;
        // a missing header leaves the body as is.
        if (contentEncoding == null || !contentEncoding.toLowerCase(Locale.US).contains("gzip")) {
            return inputStream;
        }
        return new GZIPInputStream(inputStream);
    }

    static HttpURLConnection openConnection(String url, BundleConfig bundleConfig) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(bundleConfig.getConnectTimeout());
        connection.setReadTimeout(bundleConfig.getReadTimeout());
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.connect();
        return connection;
    }
}
