/*
 * Serves files from a resource directory to web requests whose path begins with /cocos-assets/.
 * intercept claims such requests. getBody URL-decodes the rest of the path, maps it to a file
 * under the root and refuses any target whose canonical path falls outside that root; it then
 * hands the file to WebAssetHandler.serveFile. describeRequest and describeSignature build the
 * detailed log lines for claims, hits and misses.
 */
package com.raltanix.service.webserver;

import android.util.Log;

import com.yanzhenjie.andserver.error.NotFoundException;
import com.yanzhenjie.andserver.framework.website.BasicWebsite;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CocosResourceHandler extends BasicWebsite {
    private static final String TAG = "CocosResourceHandler";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final File root;

    public CocosResourceHandler(File root) {
        this.root = root;
    }

    @Override
    public boolean intercept(HttpRequest request) {
        boolean ownsRequest = isCocosRequest(request.getPath());
        if (ownsRequest) {
            Log.d(TAG, "Cocos resource request claimed. " + describeRequest(this.root, request.getPath()));
        }
        return ownsRequest;
    }

    @Override
    public ResponseBody getBody(HttpRequest request, HttpResponse response) throws IOException {
        // Null covers a missing file, a target outside the root and a non-file alike. All are
        // thrown as NotFoundException with the request path.
        File file = resolveResource(this.root, request.getPath());
        if (file == null) {
            Log.w(TAG, "Cocos resource miss. " + describeRequest(this.root, request.getPath()));
            throw new NotFoundException(request.getPath());
        }
        Log.i(TAG,
                "Cocos resource hit. requestPath=" + request.getPath()
                        + ", target=" + file.getAbsolutePath()
                        + ", contentType=" + WebAssetHandler.mediaTypeOf(file.getName())
                        + ", length=" + file.length()
                        + ", signature=" + describeSignature(file)
                        + ", range=" + request.getHeader("Range")
                        + ", accept=" + request.getHeader("Accept")
                        + ", userAgent=" + request.getHeader("User-Agent"));
        return WebAssetHandler.serveFile(request, response, file, false);
    }

    static boolean isCocosRequest(String requestPath) {
        return requestPath != null && requestPath.startsWith("/cocos-assets/");
    }

    /**
     * Builds a log line that walks the same steps as resolveResource and reports each intermediate
     * result. Unlike resolveResource, it catches the IOException from canonical resolution and
     * records its message instead of throwing.
     */
    static String describeRequest(File root, String requestPath) {
        boolean ownsRequest = isCocosRequest(requestPath);
        // 14 is the length of "/cocos-assets/"
        String rawRelativePath = ownsRequest ? requestPath.substring(14) : null;
        String decodedRelativePath = WebAssetHandler.urlDecode(rawRelativePath);
        StringBuilder builder = new StringBuilder();
        builder.append("requestPath=").append(requestPath)
                .append(", ownsRequest=").append(ownsRequest)
                .append(", root=").append(root == null ? "null" : root.getAbsolutePath())
                .append(", rootExists=").append(root != null && root.exists())
                .append(", rootDirectory=").append(root != null && root.isDirectory())
                .append(", rawRelativePath=").append(rawRelativePath)
                .append(", decodedRelativePath=").append(decodedRelativePath);
        if (ownsRequest && root != null && decodedRelativePath != null && !decodedRelativePath.isEmpty()) {
            try {
                File canonicalRoot = root.getCanonicalFile();
                File candidate = new File(canonicalRoot, decodedRelativePath);
                File canonicalCandidate = candidate.getCanonicalFile();
                String canonicalRootPrefix = canonicalRoot.getCanonicalPath() + java.io.File.separator;
                builder.append(", canonicalRoot=").append(canonicalRoot.getCanonicalPath())
                        .append(", target=").append(canonicalCandidate.getCanonicalPath())
                        .append(", targetWithinRoot=").append(canonicalCandidate.getCanonicalPath().startsWith(canonicalRootPrefix))
                        .append(", targetExists=").append(canonicalCandidate.exists())
                        .append(", targetFile=").append(canonicalCandidate.isFile())
                        .append(", targetReadable=").append(canonicalCandidate.canRead());
            } catch (IOException error) {
                builder.append(", canonicalResolutionError=").append(error.getMessage());
            }
        }
        return builder.toString();
    }

    /**
     * Returns up to the first 16 bytes of the file as space-separated lowercase hex pairs, for
     * example bytes 0x07 and 0xb2 give "07 b2". An empty file gives "empty", and a read failure
     * gives "unreadable:" with the exception name and message.
     */
    static String describeSignature(File file) {
        if (file == null) {
            return "null";
        }
        byte[] bytes = new byte[16];
        int length;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // A single read may return fewer than 16 bytes, so only the returned count is
            // formatted. read gives -1 at end of file, which the length check treats as empty.
            length = inputStream.read(bytes);
        } catch (IOException error) {
            return "unreadable:" + error.getClass().getSimpleName() + ":" + error.getMessage();
        }
        if (length <= 0) {
            return "empty";
        }
        StringBuilder builder = new StringBuilder(length * 3 - 1);
        for (int index = 0; index < length; index++) {
            if (index > 0) {
                builder.append(' ');
            }
            // Masking with 0xff turns the signed byte into 0 to 255. For 0xb2 the value is 178;
            // 178 >>> 4 is 11, giving b, and 178 & 0x0f is 2, giving 2.
            int value = bytes[index] & 0xff;
            builder.append(HEX_DIGITS[value >>> 4]).append(HEX_DIGITS[value & 0x0f]);
        }
        return builder.toString();
    }

    /**
     * Returns the file to serve, or null when the path lacks the /cocos-assets/ prefix, the root
     * is null or not a directory, the decoded path is null or empty, the target lies outside the
     * root, or the target is not a regular file.
     */
    static File resolveResource(File root, String requestPath) throws IOException {
        if (!isCocosRequest(requestPath) || root == null || !root.isDirectory()) {
            return null;
        }
        // 14 is the length of "/cocos-assets/"
        String relativePath = WebAssetHandler.urlDecode(requestPath.substring(14));
        if (relativePath == null || relativePath.isEmpty()) {
            return null;
        }
        File canonicalRoot = root.getCanonicalFile();
        File candidate = new File(canonicalRoot, relativePath);
        File canonicalCandidate = candidate.getCanonicalFile();
        // The appended separator stops root /data/res from accepting /data/res2/x. It also rejects
        // /cocos-assets/., which resolves to the root itself. Canonical resolution removes ..
        // segments, so /cocos-assets/../x lands outside the root and is refused.
        String canonicalRootPrefix = canonicalRoot.getCanonicalPath() + java.io.File.separator;
        if (!canonicalCandidate.getCanonicalPath().startsWith(canonicalRootPrefix)) {
            return null;
        }
        return canonicalCandidate.isFile() ? canonicalCandidate : null;
    }
}
