/*
 * Serves static web files from a directory tree as an AndServer website by mapping each request
 * path to a file through a chain of lookups that are each confined to a base directory. intercept
 * and getBody both call resolveAsset, which trims and percent-decodes the path and then tries a
 * bundle-scoped lookup, the active bundle, the root index, the root's data directory and a lone
 * ready bundle, in that order. getBody redirects directory hits, while serveFile adds cache and
 * single byte-range headers and streams the file through FileBody. HTML served without a range is
 * read whole, has a media-compatibility script inserted and is sent as a BytesBody. Misses and
 * failures are logged with the candidate-path report from describeResolution.
 */
package com.raltanix.service.webserver;

import android.util.Log;

import com.yanzhenjie.andserver.error.NotFoundException;
import com.yanzhenjie.andserver.framework.body.StringBody;
import com.yanzhenjie.andserver.framework.website.BasicWebsite;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.util.MediaType;

import app.webserver.ServerPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Holds only the root and active bundle name fixed at construction; every lookup helper is static
 * and receives them as arguments, so no per-request state lives on the instance.
 */
public class WebAssetHandler extends BasicWebsite
{
    private static final String LOG_TAG = "WebAssetHandler";
    /**
     * Used to read an HTML file before script injection and to encode the altered text back to
     * bytes, so the file is treated as UTF-8.
     */
    private static final Charset FILE_CHARSET = Charset.forName("UTF-8");
    /**
     * Used by urlDecode to turn each collected run of percent-escaped bytes into text.
     */
    private static final Charset STREAM_CHARSET = Charset.forName("UTF-8");

    private final File root;
    /**
     * Name of the preferred bundle; when null or blank, resolveInBundle skips its lookup and
     * resolveIndexFile does no prefix stripping.
     */
    private final String activeBundle;

    /**
     * rootPath is not checked here; lookups such as resolveIndexFile and resolveInDataDir return
     * null when it is not a directory.
     */
    public WebAssetHandler(String rootPath, String activeBundle)
    {
        this.root = new File(rootPath);
        this.activeBundle = activeBundle;
    }

    /**
     * Turns a request path into a path relative to the bundle: with bundle "app", "/app" and
     * "/app/" give defaultFile, "/app/css/a.css" gives "css/a.css", and a path without the prefix
     * such as "/x.js" just loses its leading slashes.
     */
    private static String stripBundlePrefix(String path, String bundle, String defaultFile)
    {
        String prefix = "/" + bundle;
        if (path.equals(prefix) || path.equals(prefix + "/"))
            return defaultFile;
        if (path.startsWith(prefix + "/"))
            return path.substring((prefix + "/").length());
        String trimmed = trimLeadingSlashes(path);
        return trimmed.isEmpty() ? defaultFile : trimmed;
    }

    /**
     * Looks up the whole path inside the named bundle without stripping any bundle prefix, so
     * "/css/a.css" with bundle "app" is sought as "css/a.css"; paths that do carry a bundle prefix
     * are handled by resolveScopedPath, which runs first.
     */
    private static File resolveInBundle(File root, String path, String bundle, String defaultFile) throws IOException
    {
        if (bundle == null || bundle.isEmpty() || bundle.trim().isEmpty())
            return null;
        String relative = trimLeadingSlashes(path);
        String target = relative.isEmpty() ? defaultFile : relative;
        return resolveChildDir(root, bundle, target);
    }

    /**
     * Resolves only when ServerPaths.getDataDir yields an existing directory for the bundle; the
     * relative path is then confined to that directory by resolveWithinRoot.
     */
    private static File resolveChildDir(File root, String bundle, String relativePath) throws IOException
    {
        File bundleDir = ServerPaths.getDataDir(root, bundle);
        if (bundleDir != null && bundleDir.isDirectory())
            return resolveWithinRoot(bundleDir, relativePath);
        return null;
    }

    private static File resolveScopedPath(File root, String path, String defaultFile) throws IOException
    {
        // The first segment names the bundle: "/app/css/site.css" splits into "", "app", "css",
        // "site.css", so it is looked up as "css/site.css" in the data directory of "app".
        String[] parts = path.split("/");
        String bundle;
        // "/" splits into an empty array, so a bare root request skips this lookup and falls
        // through to the others.
        if (parts.length >= 2 && !(bundle = parts[1]).isEmpty())
            return resolveChildDir(root, bundle, stripBundlePrefix(path, bundle, defaultFile));
        return null;
    }

    /**
     * Parses a single-range Range header against the file length. A null result means the whole
     * file is sent (header absent, not "bytes=", several ranges, or numbers that fail to parse);
     * otherwise the result is a satisfiable or unsatisfiable ByteRange.
     */
    static ByteRange parseRange(String rangeHeader, long totalLength)
    {
        if (rangeHeader == null || rangeHeader.trim().isEmpty() || totalLength < 0L)
            return null;
        String value = rangeHeader.trim();
        if (!value.startsWith("bytes="))
            return null;
        String spec = value.substring(6).trim();
        // A comma means several ranges, which are not supported; the header is then ignored and
        // the full file is sent.
        if (spec.isEmpty() || spec.contains(","))
            return null;
        int dash = spec.indexOf('-');
        if (dash < 0)
            return null;
        String startText = spec.substring(0, dash).trim();
        String endText = spec.substring(dash + 1).trim();
        try {
            // An empty file can satisfy no range, so any well-formed "bytes=a-b" gives 416 here,
            // before the numbers are even parsed.
            if (totalLength == 0L)
                return ByteRange.createUnsatisfiable(totalLength);
            // Suffix form "bytes=-N" asks for the last N bytes: with 1000 bytes, "bytes=-200"
            // gives 800-999, while "bytes=-0" is unsatisfiable.
            if (startText.isEmpty())
            {
                if (endText.isEmpty())
                    return null;
                long suffixLength = Long.parseLong(endText);
                if (suffixLength <= 0L)
                    return ByteRange.createUnsatisfiable(totalLength);
                // A suffix longer than the file is clamped to the whole file: with 1000 bytes,
                // "bytes=-2000" gives 0-999.
                long start = Math.max(0L, totalLength - suffixLength);
                return ByteRange.createPartial(start, totalLength - 1L, totalLength);
            }
            long start = Long.parseLong(startText);
            // An open end runs to the last byte: "bytes=500-" of 1000 bytes gives 500-999.
            long end = endText.isEmpty() ? totalLength - 1L : Long.parseLong(endText);
            // With 1000 bytes, "bytes=1000-" and "bytes=5-2" both give 416.
            if (start < 0L || end < start || start >= totalLength)
                return ByteRange.createUnsatisfiable(totalLength);
            // An end past the file is clamped: "bytes=900-5000" of 1000 bytes becomes 900-999,
            // which is 100 bytes.
            return ByteRange.createPartial(start, Math.min(end, totalLength - 1L), totalLength);
        }
        catch (NumberFormatException ignored)
        {
            // Non-numeric or overflowing numbers cause the header to be ignored rather than
            // answered with 416.
            return null;
        }
    }

    /**
     * Only names ending in .html or .htm get the no-caching policy; every other path returns null
     * and applyCacheHeaders then sets no cache headers.
     */
    static String cacheControlFor(String path)
    {
        String value = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (value.endsWith(".html") || value.endsWith(".htm"))
            return "no-store, no-cache, must-revalidate, max-age=0";
        return null;
    }

    /**
     * Returns root/data only when it is a directory holding relativePath as a regular file;
     * resolveInDataDir passes the index file name, so the data directory is used only when it has
     * an index page.
     */
    private static File findDataDir(File root, String relativePath)
    {
        if (root == null || !root.isDirectory())
            return null;
        File dataDir = new File(root, "data");
        if (dataDir.isDirectory() && new File(dataDir, relativePath).isFile())
            return dataDir;
        return null;
    }

    private static File resolveInDataDir(File bundleRoot, String path, String defaultFile) throws IOException
    {
        File dataDir = findDataDir(bundleRoot, defaultFile);
        if (dataDir == null)
            return null;
        // The prefix comes from the last name of the root directory itself, so "/<rootName>/x" is
        // mapped to data/x, while other paths just lose their leading slashes.
        String bundlePrefix = "/" + bundleRoot.getName();
        String relative = path;
        if (relative.equals(bundlePrefix) || relative.equals(bundlePrefix + "/"))
        {
            relative = defaultFile;
        } else if (relative.startsWith(bundlePrefix + "/"))
        {
            relative = relative.substring((bundlePrefix + "/").length());
        } else
        {
            relative = trimLeadingSlashes(relative);
            if (relative.isEmpty())
                relative = defaultFile;
        }
        return resolveWithinRoot(dataDir, relative);
    }

    /**
     * Serves from the root directory itself, but only when the index file sits directly in it. A
     * leading "/<activeBundle>" segment is dropped first, so "/app/a.js" with active bundle "app"
     * is sought as root/a.js.
     */
    private static File resolveIndexFile(File dir, String path, String activeBundle, String defaultFile) throws IOException
    {
        if (dir == null || !dir.isDirectory() || !new File(dir, defaultFile).isFile())
            return null;
        String relative = path;
        if (activeBundle != null && !activeBundle.trim().isEmpty())
        {
            String bundlePrefix = "/" + activeBundle;
            if (relative.equals(bundlePrefix) || relative.equals(bundlePrefix + "/"))
                relative = defaultFile;
            else if (relative.startsWith(bundlePrefix + "/"))
                relative = relative.substring((bundlePrefix + "/").length());
        }
        // This trim also runs after prefix stripping, so "/app//x" becomes "/x" and then "x".
        relative = trimLeadingSlashes(relative);
        if (relative.isEmpty())
            relative = defaultFile;
        return resolveWithinRoot(dir, relative);
    }

    /**
     * Prefers the fixed table in mimeTypeOf and falls back to AndServer's extension lookup for
     * anything it does not list, such as .htm or .png.
     */
    static MediaType mediaTypeOf(String path)
    {
        String mimeType = mimeTypeOf(path);
        return mimeType != null ? MediaType.valueOf(mimeType) : MediaType.getFileMediaType(path);
    }

    /**
     * Matches the lowercased suffix in the order written, and the first match wins; .mov is
     * reported as video/mp4 and .ogg as video/ogg.
     */
    static String mimeTypeOf(String path)
    {
        String value = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (value.endsWith(".js") || value.endsWith(".mjs"))
            return "application/javascript";
        if (value.endsWith(".css"))
            return "text/css";
        if (value.endsWith(".html"))
            return "text/html";
        if (value.endsWith(".json"))
            return "application/json";
        if (value.endsWith(".svg"))
            return "image/svg+xml";
        if (value.endsWith(".jpg") || value.endsWith(".jpeg"))
            return "image/jpeg";
        if (value.endsWith(".wasm"))
            return "application/wasm";
        if (value.endsWith(".mp4") || value.endsWith(".m4v") || value.endsWith(".mov"))
            return "video/mp4";
        if (value.endsWith(".webm"))
            return "video/webm";
        if (value.endsWith(".ogv") || value.endsWith(".ogg"))
            return "video/ogg";
        if (value.endsWith(".mp3"))
            return "audio/mpeg";
        if (value.endsWith(".m4a") || value.endsWith(".aac"))
            return "audio/mp4";
        if (value.endsWith(".wav"))
            return "audio/wav";
        return null;
    }

    /**
     * Canonicalizes both the root and the target, which resolves "..", "." and symbolic links,
     * then requires the target to begin with the root path plus a separator. With root /srv/app,
     * "../other/x" becomes /srv/other/x and is refused, and the separator also keeps a sibling
     * such as /srv/application from matching.
     */
    private static File resolveWithinRoot(File root, String relativePath) throws IOException
    {
        File rootCanonical = root.getCanonicalFile();
        File target = new File(rootCanonical, relativePath).getCanonicalFile();
        String rootPath = rootCanonical.getCanonicalPath() + File.separator;
        // An empty relative path resolves to the root itself, which lacks the trailing separator
        // and so also returns null.
        if (!target.getCanonicalPath().startsWith(rootPath))
            return null;
        // Existing directories are returned as well as files; getBody deals with them.
        return target.exists() ? target : null;
    }

    /**
     * Returns the name of the one child directory that ServerPaths.hasIndexPage accepts; with
     * none, or with two or more, it returns null, so this fallback never chooses among several
     * bundles.
     */
    private static String findSingleBundleDir(File root)
    {
        if (root == null || !root.isDirectory())
            return null;
        File[] children = root.listFiles();
        // listFiles returns null on an I/O error, and that is treated like finding no bundle.
        if (children == null)
            return null;
        String found = null;
        for (File child : children)
        {
            if (child == null || !child.isDirectory())
                continue;
            String name = child.getName();
            if (!ServerPaths.hasIndexPage(root, name))
                continue;
            if (found == null)
                found = name;
            else
                return null;
        }
        return found;
    }

    /**
     * Last fallback: when exactly one ready bundle exists, any path is looked up inside it, so "/"
     * becomes that bundle's index file.
     */
    private static File resolveFromSingleBundle(File root, String path, String defaultFile) throws IOException
    {
        String bundle = findSingleBundleDir(root);
        if (bundle == null)
            return null;
        String relative = path;
        while (relative.startsWith("/"))
        {
            relative = relative.substring(1);
        }
        String target = relative.isEmpty() ? defaultFile : relative;
        return resolveChildDir(root, bundle, target);
    }

    /**
     * Tries five lookups in a fixed order and returns the first non-null result, so an earlier hit
     * hides any later one and reordering changes which file serves a path. An IOException from
     * canonicalization in any lookup ends the whole chain.
     */
    static File resolveAsset(File root, String path, String activeBundle, String defaultFile) throws IOException
    {
        String normalizedPath = normalizePath(path);
        File scopedMatch = resolveScopedPath(root, normalizedPath, defaultFile);
        if (scopedMatch != null)
            return scopedMatch;
        File activeBundleMatch = resolveInBundle(root, normalizedPath, activeBundle, defaultFile);
        if (activeBundleMatch != null)
            return activeBundleMatch;
        File indexMatch = resolveIndexFile(root, normalizedPath, activeBundle, defaultFile);
        if (indexMatch != null)
            return indexMatch;
        File dataDirMatch = resolveInDataDir(root, normalizedPath, defaultFile);
        if (dataDirMatch != null)
            return dataDirMatch;
        return resolveFromSingleBundle(root, normalizedPath, defaultFile);
    }

    /**
     * Null becomes empty, and "///a" becomes "a".
     */
    private static String trimLeadingSlashes(String path)
    {
        String value = path == null ? "" : path;
        while (value.startsWith("/"))
        {
            value = value.substring(1);
        }
        return value;
    }

    private static String describeFile(File file)
    {
        return file == null ? "null" : file.getAbsolutePath();
    }

    /**
     * Appends one entry in the form ", label=/abs/path(exists=true, file=true, dir=false)"; a null
     * file prints "null" and false for all three flags.
     */
    private static void appendFileInfo(StringBuilder builder, String label, File file)
    {
        builder.append(", ").append(label).append("=")
                .append(describeFile(file))
                .append("(exists=").append(file != null && file.exists())
                .append(", file=").append(file != null && file.isFile())
                .append(", dir=").append(file != null && file.isDirectory())
                .append(")");
    }

    /**
     * Decodes the pending run of escaped bytes as a single unit, so a multi-byte UTF-8 character
     * spread over several escapes stays whole, then clears the buffer; an empty buffer is left
     * alone.
     */
    private static void flushDecodedText(StringBuilder output, ByteArrayOutputStream bytes)
    {
        if (bytes.size() == 0)
            return;
        output.append(new String(bytes.toByteArray(), STREAM_CHARSET));
        bytes.reset();
    }

    /**
     * For each child directory that hasIndexPage accepts, records where the request would sit
     * under child/data. The result is used only in diagnostics.
     */
    private static void appendBundleInfo(StringBuilder builder, File root, String relativePath)
    {
        if (root == null || !root.isDirectory())
            return;
        File[] children = root.listFiles();
        if (children == null)
            return;
        for (File child : children)
        {
            if (child == null || !child.isDirectory())
                continue;
            String name = child.getName();
            if (!ServerPaths.hasIndexPage(root, name))
                continue;
            appendFileInfo(builder, "readyBundle:" + name, new File(new File(child, "data"), relativePath));
        }
    }

    private static void applyCacheHeaders(HttpResponse response, File file)
    {
        String cacheControl = cacheControlFor(file == null ? null : file.getName());
        if (cacheControl == null)
            return;
        response.setHeader("Cache-Control", cacheControl);
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
    }

    static void applyRangeHeaders(HttpResponse response, ByteRange range)
    {
        response.setHeader("Content-Range", range.contentRange());
        response.setStatus(range.satisfiable ? 206 : 416);
    }

    static ResponseBody serveFile(HttpRequest request, HttpResponse response, File file, boolean allowHtmlInjection) throws IOException
    {
        applyCacheHeaders(response, file);
        // Sent on every response, including HTML and 416 replies, so clients learn that byte
        // ranges are accepted.
        response.setHeader("Accept-Ranges", "bytes");
        ByteRange range = parseRange(request.getHeader("Range"), file.length());
        // A range request is handled before HTML injection, so a ranged request for an HTML file
        // gets the raw bytes without the script.
        if (range != null)
        {
            applyRangeHeaders(response, range);
            if (!range.satisfiable)
            {
                Log.w(LOG_TAG, "Web asset range unsatisfiable. requestPath=" + request.getPath()
                        + ", target=" + file.getAbsolutePath()
                        + ", fileLength=" + file.length()
                        + ", contentRange=" + range.contentRange());
                // A 416 reply carries an empty body.
                return new StringBody("");
            }
            logAudioResponse("partial", request, file, range);
            // FileBody gets the inclusive start and the computed count: range 500-999 gives start
            // 500 and length 500.
            return new FileBody(file, mediaTypeOf(file.getName()), range.rangeStart, range.responseLength());
        }

        // The whole HTML file is read into memory and changed, so the body length is that of the
        // new bytes, not the file length.
        if (allowHtmlInjection && isHtmlFile(file.getName()))
        {
            String text = readFileText(file);
            String compatibleText = injectMediaCompatScript(text);
            byte[] body = compatibleText.getBytes(FILE_CHARSET);
            return new BytesBody(body, mediaTypeOf(file.getName()));
        }

        logAudioResponse("full", request, file, null);
        return new FileBody(file, mediaTypeOf(file.getName()), 0L, file.length());
    }

    /**
     * Returns the input unchanged when it contains no '%'. Valid %XX escapes are gathered as raw
     * bytes and decoded as UTF-8 once a plain character or the end of input is reached, so
     * "%C3%A9" yields a single "é". A '%' without two hex digits after it, as in "%zz", is kept as
     * is, and '+' is not turned into a space.
     */
    static String urlDecode(String value)
    {
        if (value == null || value.indexOf('%') < 0)
            return value;

        StringBuilder output = new StringBuilder(value.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); )
        {
            char current = value.charAt(i);
            // i + 2 < length checks that both hex digits exist, so a trailing "%4" is copied
            // through literally.
            if (current == '%' && i + 2 < value.length())
            {
                int high = Character.digit(value.charAt(i + 1), 16);
                int low = Character.digit(value.charAt(i + 2), 16);
                if (high >= 0 && low >= 0)
                {
                    // High nibble times 16 plus low nibble: "%2F" gives 2*16+15 = 47, a slash.
                    bytes.write((high << 4) + low);
                    i += 3;
                    continue;
                }
            }

            // A literal character ends the current byte run, which must be decoded before the
            // character is appended so the text keeps its order.
            flushDecodedText(output, bytes);
            output.append(current);
            i++;
        }
        flushDecodedText(output, bytes);
        return output.toString();
    }

    /**
     * Builds the diagnostic string used in miss and error logs. It does not call resolveAsset but
     * lists candidate files made with plain File joins, without canonicalization or the
     * containment check: root/<path>, root/data/<path>, root/<activeBundle>/data/<rest>,
     * root/<firstSegment>/data/<rest>, and one entry for each ready bundle.
     */
    static String describeResolution(File root, String rawPath, String activeBundle, String defaultFile)
    {
        String normalizedPath = normalizePath(rawPath);
        StringBuilder builder = new StringBuilder();
        builder.append("root=").append(describeFile(root))
                .append(", exists=").append(root != null && root.exists())
                .append(", isDirectory=").append(root != null && root.isDirectory())
                .append(", activeBundleName=").append(activeBundle)
                .append(", requestPath=").append(rawPath)
                .append(", normalizedPath=").append(normalizedPath);

        String relative = trimLeadingSlashes(normalizedPath);
        if (relative.isEmpty())
            relative = defaultFile;

        appendFileInfo(builder, "configuredDataRoot", new File(root, relative));
        appendFileInfo(builder, "configuredBundleRoot", new File(new File(root, "data"), relative));

        if (activeBundle != null && !activeBundle.trim().isEmpty())
        {
            String bundleRelative = stripBundlePrefix(normalizedPath, activeBundle.trim(), defaultFile);
            appendFileInfo(builder, "activeBundle", new File(new File(new File(root, activeBundle.trim()), "data"), bundleRelative));
        }

        String[] parts = normalizedPath.split("/");
        if (parts.length >= 2 && !parts[1].isEmpty())
        {
            String bundle = parts[1];
            String bundleRelative = stripBundlePrefix(normalizedPath, bundle, defaultFile);
            appendFileInfo(builder, "bundleScoped", new File(new File(new File(root, bundle), "data"), bundleRelative));
        }

        appendBundleInfo(builder, root, relative);
        return builder.toString();
    }

    /**
     * Returns the input unchanged when it is null or already contains the script's id, so applying
     * it twice inserts the script only once.
     */
    static String injectMediaCompatScript(String html)
    {
        if (html == null || html.contains("android-media-compatibility")) return html;
        // The script sets a window flag so it installs once, then wraps
        // navigator.mediaCapabilities.decodingInfo: a video contentType of MP4 with hev1 or hvc1
        // codecs resolves to not supported, and every other query, as well as any error thrown by
        // the check, goes to the original method.
        String script = "<script id=\"android-media-compatibility\">"
                + "(function(){"
                + "if(window.__androidMediaCompatibilityInstalled){return;}"
                + "window.__androidMediaCompatibilityInstalled=true;"
                + "var hevcPattern=/^video\\/mp4\\s*;\\s*codecs\\s*=\\s*[\"']?\\s*(hev1|hvc1)/i;"
                + "function isHevcMp4(value){return typeof value==='string'&&hevcPattern.test(value);}"
                + "var mediaCapabilities=navigator.mediaCapabilities;"
                + "if(mediaCapabilities&&typeof mediaCapabilities.decodingInfo==='function'){"
                + "var originalDecodingInfo=mediaCapabilities.decodingInfo.bind(mediaCapabilities);"
                + "mediaCapabilities.decodingInfo=function(configuration){"
                + "try{if(window.Promise&&Promise.resolve&&configuration&&configuration.video&&isHevcMp4(configuration.video.contentType)){"
                + "return Promise.resolve({supported:false,smooth:false,powerEfficient:false});"
                + "}}catch(error){}"
                + "return originalDecodingInfo(configuration);"
                + "};"
                + "}"
                + "})();"
                + "</script>";
        // Searches a lowercased copy so tags match in any case, then uses the found index to cut
        // the original string.
        String lower = html.toLowerCase(Locale.ROOT);
        // The script goes before the first existing script so it runs ahead of page code:
        // "<head><script src=a.js>" becomes "<head><script id=...>...</script><script src=a.js>".
        int insertAt = lower.indexOf("<script");
        if (insertAt >= 0)
            return html.substring(0, insertAt) + script + html.substring(insertAt);

        // Without any script tag it goes just before </head>, then right after a leading doctype's
        // '>', and otherwise at the very start.
        insertAt = lower.indexOf("</head>");
        if (insertAt >= 0)
            return html.substring(0, insertAt) + script + html.substring(insertAt);

        if (lower.startsWith("<!doctype") && lower.indexOf(">") >= 0)
            return html.substring(0, lower.indexOf(">") + 1) + script + html.substring(lower.indexOf(">") + 1);

        return script + html;
    }

    /**
     * Selects which files get the extra audio logging in logAudioResponse and FileBody; it has no
     * effect on what is served.
     */
    private static boolean isAudioFile(String path)
    {
        String value = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return value.endsWith(".mp3")
                || value.endsWith(".m4a")
                || value.endsWith(".aac")
                || value.endsWith(".wav");
    }

    private static boolean isHtmlFile(String path)
    {
        String value = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return value.endsWith(".html") || value.endsWith(".htm");
    }

    /**
     * Logs only for audio names. The status shown is 206 whenever a range is passed, and
     * headerBytes opens the file once more to read its first 16 bytes.
     */
    private static void logAudioResponse(String mode, HttpRequest request, File file, ByteRange range)
    {
        if (!isAudioFile(file == null ? null : file.getName()))
            return;

        Log.d(LOG_TAG, "Audio response prepared. mode=" + mode
                + ", requestPath=" + request.getPath()
                + ", method=" + request.getMethod()
                + ", target=" + file.getAbsolutePath()
                + ", contentType=" + mediaTypeOf(file.getName())
                + ", fileLength=" + file.length()
                + ", rangeHeader=" + request.getHeader("Range")
                + ", accept=" + request.getHeader("Accept")
                + ", userAgent=" + request.getHeader("User-Agent")
                + ", connection=" + request.getHeader("Connection")
                + ", status=" + (range == null ? 200 : 206)
                + ", responseLength=" + (range == null ? file.length() : range.responseLength())
                + ", contentRange=" + (range == null ? "null" : range.contentRange())
                + ", headerBytes=" + headerHexPreview(file, 16));
    }

    /**
     * Null becomes "/". Leading double slashes are collapsed both before and after decoding,
     * because escaped slashes can create new ones: "/%2F%2Fa" decodes to "///a" and ends as "/a".
     * Only leading slashes are touched, so "/a//b" is kept.
     */
    private static String normalizePath(String path)
    {
        String value = path == null ? "/" : path.trim();
        while (value.startsWith("//"))
        {
            value = value.substring(1);
        }
        value = urlDecode(value);
        while (value.startsWith("//"))
        {
            value = value.substring(1);
        }
        return value;
    }

    private static String readFileText(File file) throws IOException
    {
        return new String(readFileBytes(file), FILE_CHARSET);
    }

    /**
     * Reads the whole file into memory in 8 KiB chunks; the stream is closed in finally even when
     * a read fails, and the exception propagates.
     */
    private static byte[] readFileBytes(File file) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = null;
        try
        {
            input = new FileInputStream(file);
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
        finally
        {
            if (input != null)
            {
                input.close();
            }
        }
    }

    /**
     * Renders up to limit leading bytes as two-digit lowercase hex separated by spaces, so 0x49
     * and 0x0A give "49 0a". Because this only feeds a log line, read errors come back as "error:"
     * text instead of being thrown. A single read may return fewer bytes than limit.
     */
    private static String headerHexPreview(File file, int limit)
    {
        InputStream input = null;
        try
        {
            input = new FileInputStream(file);
            byte[] buffer = new byte[Math.max(0, limit)];
            int read = input.read(buffer);
            if (read <= 0)
                return "";
            StringBuilder builder = new StringBuilder(read * 3);
            for (int i = 0; i < read; i++)
            {
                if (i > 0)
                    builder.append(' ');
                int value = buffer[i] & 0xFF;
                if (value < 0x10)
                    builder.append('0');
                builder.append(Integer.toHexString(value));
            }
            return builder.toString();
        }
        catch (IOException error)
        {
            return "error:" + error.getMessage();
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }


    /**
     * Tells AndServer whether this website claims the request: true only when resolveAsset finds
     * an existing file or directory. A miss or an I/O error is logged with the candidate report
     * and returns false.
     */
    @Override
    public boolean intercept(HttpRequest request)
    {
        try
        {
            File file = resolveAsset(root, request.getPath(), activeBundle, getIndexFileName());
            if (file == null)
            {
                Log.w(LOG_TAG, "Web asset miss in intercept. " + describeResolution(root, request.getPath(), activeBundle, getIndexFileName()));
                return false;
            }
            return true;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Web asset resolve failed in intercept. " + describeResolution(root, request.getPath(), activeBundle, getIndexFileName()), e);
            return false;
        }
    }

    /**
     * Resolves the path again; a miss throws NotFoundException with the request path.
     */
    @Override
    public ResponseBody getBody(HttpRequest request, HttpResponse response) throws IOException
    {
        File file = resolveAsset(root, request.getPath(), activeBundle, getIndexFileName());
        if (file == null)
        {
            Log.w(LOG_TAG, "Web asset miss in getBody. " + describeResolution(root, request.getPath(), activeBundle, getIndexFileName()));
            throw new NotFoundException(request.getPath());
        }
        Log.d(LOG_TAG, "Web asset hit. requestPath=" + request.getPath()
                + ", method=" + request.getMethod()
                + ", root=" + root.getAbsolutePath()
                + ", activeBundleName=" + activeBundle
                + ", target=" + file.getAbsolutePath()
                + ", contentType=" + mediaTypeOf(file.getName())
                + ", length=" + file.length()
                + ", range=" + request.getHeader("Range"));
        // resolveWithinRoot also accepts directories, such as "/app/css". Those are passed to
        // response.sendRedirect with a trailing slash and get an empty body instead of file contents.
        if (file.isDirectory())
        {
            response.sendRedirect(request.getPath() + "/");
            return new StringBody("");
        }
        // allowHtmlInjection is true here, so HTML pages get the compatibility script unless they
        // are requested by range.
        return serveFile(request, response, file, true);
    }

    static final class ByteRange
    {
        final boolean satisfiable;
        final long rangeStart;
        final long rangeEnd;
        final long totalLength;

        private ByteRange(boolean satisfiable, long rangeStart, long rangeEnd, long totalLength)
        {
            this.satisfiable = satisfiable;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.totalLength = totalLength;
        }

        static ByteRange createPartial(long rangeStart, long rangeEnd, long totalLength)
        {
            return new ByteRange(true, rangeStart, rangeEnd, totalLength);
        }

        static ByteRange createUnsatisfiable(long totalLength)
        {
            // The offsets are totalLength and totalLength-1, so the inclusive span they describe
            // is empty, which agrees with responseLength returning 0.
            return new ByteRange(false, totalLength, totalLength - 1L, totalLength);
        }

        String contentRange()
        {
            if (!satisfiable)
                return "bytes */" + totalLength;
            // 500-999 of 1000 bytes gives "bytes 500-999/1000".
            return "bytes " + rangeStart + "-" + rangeEnd + "/" + totalLength;
        }

        long responseLength()
        {
            // Ends are inclusive, so one is added: 500-999 is 500 bytes.
            return satisfiable ? rangeEnd - rangeStart + 1L : 0L;
        }
    }

    /**
     * Body for an in-memory byte array, used for injected HTML; contentLength is the array length,
     * and logging happens only when a label was given.
     */
    private static final class BytesBody implements ResponseBody
    {
        private final byte[] bytes;
        private final MediaType contentType;
        private final String label;

        BytesBody(byte[] bytes, MediaType contentType)
        {
            this(bytes, contentType, null);
        }

        BytesBody(byte[] bytes, MediaType contentType, String label)
        {
            this.bytes = bytes;
            this.contentType = contentType;
            this.label = label;
        }

        @Override
        public MediaType contentType()
        {
            if (label != null)
            {
                Log.d(LOG_TAG, "Bytes body contentType queried. label=" + label
                        + ", contentType=" + contentType);
            }
            return contentType;
        }

        @Override
        public long contentLength()
        {
            if (label != null)
            {
                Log.d(LOG_TAG, "Bytes body contentLength queried. label=" + label
                        + ", length=" + bytes.length);
            }
            return bytes.length;
        }

        @Override
        public boolean isRepeatable()
        {
            return false;
        }

        @Override
        public boolean isChunked()
        {
            return false;
        }

        /**
         * Writes the entire array and flushes; a failed write is logged when labelled and then
         * rethrown so the server still sees the error.
         */
        @Override
        public void writeTo(OutputStream out) throws IOException
        {
            try
            {
                if (label != null)
                {
                    Log.d(LOG_TAG, "Bytes body write start. label=" + label
                            + ", contentType=" + contentType
                            + ", length=" + bytes.length);
                }
                out.write(bytes);
                out.flush();
                if (label != null)
                {
                    Log.d(LOG_TAG, "Bytes body write complete. label=" + label
                            + ", length=" + bytes.length);
                }
            }
            catch (IOException ex)
            {
                if (label != null)
                {
                    Log.e(LOG_TAG, "Bytes body write failed. label=" + label
                            + ", contentType=" + contentType
                            + ", length=" + bytes.length, ex);
                }
                throw ex;
            }
        }
    }

    /**
     * Streams length bytes beginning at start from a file that is reopened in each writeTo;
     * contentLength reports length rather than the file size, which is what makes a 206 body match
     * its Content-Range.
     */
    private static final class FileBody implements ResponseBody
    {
        private final File file;
        private final MediaType contentType;
        private final long start;
        private final long length;

        FileBody(File file, MediaType contentType, long start, long length)
        {
            this.file = file;
            this.contentType = contentType;
            this.start = start;
            this.length = length;
        }

        @Override
        public MediaType contentType()
        {
            if (isAudioFile(file.getName()))
            {
                Log.d(LOG_TAG, "Audio body contentType queried. target=" + file.getAbsolutePath()
                        + ", contentType=" + contentType);
            }
            return contentType;
        }

        @Override
        public long contentLength()
        {
            if (isAudioFile(file.getName()))
            {
                Log.d(LOG_TAG, "Audio body contentLength queried. target=" + file.getAbsolutePath()
                        + ", length=" + length);
            }
            return length;
        }

        @Override
        public boolean isRepeatable()
        {
            return false;
        }

        @Override
        public boolean isChunked()
        {
            return false;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException
        {
            InputStream in = null;
            try
            {
                if (isAudioFile(file.getName()))
                {
                    Log.d(LOG_TAG, "Audio body write start. target=" + file.getAbsolutePath()
                            + ", contentType=" + contentType
                            + ", start=" + start
                            + ", length=" + length);
                }
                in = new FileInputStream(file);
                // Skipping must finish before copying, or the bytes sent would not match the
                // advertised range.
                skipBytes(in, start);
                copyRange(in, out, length);
                if (isAudioFile(file.getName()))
                {
                    Log.d(LOG_TAG, "Audio body write complete. target=" + file.getAbsolutePath()
                            + ", start=" + start
                            + ", length=" + length);
                }
            }
            catch (IOException ex)
            {
                Log.e(LOG_TAG, "File body write failed. target=" + file.getAbsolutePath()
                        + ", contentType=" + contentType
                        + ", start=" + start
                        + ", length=" + length
                        + ", fileLength=" + file.length()
                        + ", exists=" + file.exists()
                        + ", file=" + file.isFile()
                        + ", readable=" + file.canRead(), ex);
                throw ex;
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
        }

        /**
         * InputStream.skip may skip fewer bytes than asked, or none, without being at end of file,
         * so it runs in a loop. When skip returns nothing, a single read() tells end of file,
         * which throws, apart from a stalled skip, which then counts one byte.
         */
        private static void skipBytes(InputStream in, long bytes) throws IOException
        {
            long remaining = bytes;
            while (remaining > 0L)
            {
                long skipped = in.skip(remaining);
                if (skipped <= 0L)
                {
                    if (in.read() == -1)
                        throw new IOException("Unexpected end of file while skipping");
                    skipped = 1L;
                }
                remaining -= skipped;
            }
        }

        /**
         * Each read asks for no more than the buffer size or the remaining count, so the int cast
         * cannot overflow. End of file stops the loop early, so fewer than bytes may be written;
         * the output is flushed either way.
         */
        private static void copyRange(InputStream in, OutputStream out, long bytes) throws IOException
        {
            byte[] buffer = new byte[8 * 1024];
            long remaining = bytes;
            while (remaining > 0L)
            {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read == -1)
                    break;
                out.write(buffer, 0, read);
                remaining -= read;
            }
            out.flush();
        }
    }
}
