/*
 * Static file helpers: stream copying, recursive copy and delete, parent-directory creation, moves
 * that fall back to copy-and-delete, and whole-file UTF-8 reads and writes. Failures are reported
 * as IOException; only closeQuietly swallows them.
 */
package app.update;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class FileUtils {

    static void closeQuietly(Closeable resource) {
        if (resource == null) {
            return;
        }

        try {
            resource.close();
        } catch (IOException ignored) {
        }
    }

    static void copyFile(File source, File target) throws IOException {
        ensureParentDirs(target);
        try (InputStream inputStream = new FileInputStream(source);
             OutputStream outputStream = new FileOutputStream(target, false)) {
            copyStream(inputStream, outputStream);
        }
    }

    /**
     * Copies the contents of sourceDir into targetDir, not sourceDir itself; same-named files are
     * overwritten and other existing files in targetDir are kept.
     */
    static void copyDirectory(File sourceDir, File targetDir) throws IOException {
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            throw new IOException("Source directory does not exist: " + sourceDir.getAbsolutePath());
        }
        if (!targetDir.exists() && !targetDir.mkdirs() && !targetDir.exists()) {
            throw new IOException("Failed to create directory: " + targetDir.getAbsolutePath());
        }

        // listFiles returns null on an I/O error, which is treated here the same as an empty
        // directory.
        File[] children = sourceDir.listFiles();
        if (children == null) {
            return;
        }

        for (File child : children) {
            File targetChild = new File(targetDir, child.getName());
            copyRecursively(child, targetChild);
        }
    }

    static void copyRecursively(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs() && !target.exists()) {
                throw new IOException("Failed to create directory: " + target.getAbsolutePath());
            }
            File[] children = source.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                copyRecursively(child, new File(target, child.getName()));
            }
            return;
        }
        copyFile(source, target);
    }

    /**
     * Flushes the output but closes neither stream; callers own both.
     */
    static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
    }

    /**
     * Children go before their directory, because File.delete cannot remove a non-empty one. An
     * absent file is a no-op, and a failed delete throws only if the file still exists afterwards.
     */
    static void deleteRecursively(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Failed to delete: " + file.getAbsolutePath());
        }
    }

    static void ensureParentDirs(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent == null || parent.exists()) {
            return;
        }
        if (!parent.mkdirs() && !parent.exists()) {
            throw new IOException("Failed to create directory: " + parent.getAbsolutePath());
        }
    }

    static void moveFile(File source, File target) throws IOException {
        // The target's parent must exist both for renameTo and for the copy fallback.
        ensureParentDirs(target);

        if (source.renameTo(target)) {
            return;
        }

        // Rename can fail across file systems; fall back to copy and delete.
        copyFile(source, target);
        deleteRecursively(source);
    }

    /**
     * Reads at most the length reported up front; if the file shrinks, the loop stops at end of
     * file and only the bytes actually read are decoded.
     */
    static String readFileText(File file) throws IOException {
        int length = (int) file.length();
        byte[] data = new byte[length];

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            int offset = 0;
            while (offset < length) {
                int read = fileInputStream.read(data, offset, length - offset);
                if (read == -1) {
                    break;
                }
                offset += read;
            }
            return new String(data, 0, offset, "UTF-8");
        }
    }

    static void writeFileText(File file, String content) throws IOException {
        ensureParentDirs(file);
        // Opening with append false truncates any existing content before writing.
        try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
            outputStream.write(content.getBytes("UTF-8"));
            outputStream.flush();
        }
    }
}
