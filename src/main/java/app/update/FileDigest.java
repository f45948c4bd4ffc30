/*
 * Computes a file's MD5 as lowercase hex by streaming it through MessageDigest in 8 KiB chunks, so
 * the file is never held in memory whole.
 */
package app.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

abstract class FileDigest {

    static String computeMd5(File file) throws IOException, ManifestException {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                while ((read = inputStream.read(buffer)) != -1) {
                    messageDigest.update(buffer, 0, read);
                }
            }

            byte[] digest = messageDigest.digest();
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints a byte as unsigned two-digit hex, so -1 gives "ff" and 10 gives
                // "0a"; 16 digest bytes make 32 characters.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new ManifestException("MD5 is not supported on this device", exception);
        }
    }
}
