/*
 * Wraps a native sherpa-onnx keyword-spotting engine. initialize copies the four model files from
 * the APK assets into app-private storage, asks KeywordsFileManager to provide keyword files,
 * picks the file for a numeric id, reads and joins its keyword lines, and creates a native spotter
 * handle. Callers then open streams with createStream, feed audio through decode, and close each
 * one with releaseStream, while release frees the spotter. The handle, keywords path and keywords
 * text are shared state that initialize sets and release clears, so createStream works only after
 * initialize has finished and before the next release.
 */
package com.raltanix.service.speechsegment;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.raltanix.sherpaonnx.capi.SherpaKwsEngine;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class KeywordSpotter {
    /**
     * Pairs a keywords id with the file name that is looked up in the keywords directory.
     */
    static final class KeywordsFile {
        private final int id;
        private final String fileName;

        KeywordsFile(int id, String fileName) {
            this.id = id;
            this.fileName = fileName;
        }

        String getFileName() {
            return fileName;
        }

        int getId() {
            return id;
        }
    }
    /**
     * prepareModels copies these names in order and also repeats them as literals when it builds
     * ModelPaths, so a renamed file must be changed in both places.
     */
    private static final List<String> modelFileNames = Collections.unmodifiableList(Arrays.asList(
            "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
            "decoder-epoch-12-avg-2-chunk-16-left-64.onnx",
            "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
            "tokens.txt"
    ));
    /**
     * keywordsFor also maps id 0 to this entry. The file name is the id padded to seven digits,
     * which is the same pattern keywordsFor builds for other ids.
     */
    private static final KeywordsFile DEFAULT_KEYWORDS = new KeywordsFile(101001, "keywords_0101001.txt");

    private final Context appContext;
    private final AssetManager assets;
    private final KeywordsFileManager assetHelper;
    private KeywordsFile currentKeywords;
    /**
     * Native spotter pointer. 0 means there is none, and createStream, decode and release each
     * test for that.
     */
    private long spotterHandle;
    private String keywordsPath;
    /**
     * Keyword lines joined with slashes. Every new stream receives this text.
     */
    private String keywordsText;

    public KeywordSpotter(Context context) {
        // The application context is kept rather than the caller's context, so its lifetime
        // matches the process.
        appContext = context.getApplicationContext();
        assets = appContext.getAssets();
        assetHelper = new KeywordsFileManager(appContext);
    }

    static String keywordsDirPath(final String baseDir) {
        return KeywordsFileManager.getKeywordsPath(baseDir);
    }

    private File modelFile(String name) {
        return new File(modelFilePath(appContext.getFilesDir().getAbsolutePath(), name));
    }

    /**
     * Example: baseDir "/files" with name "tokens.txt" gives
     * /files/sherpa-onnx/sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01/tokens.txt.
     */
    static String modelFilePath(String baseDir, String name) {
        return new File(new File(new File(baseDir, "sherpa-onnx"), "sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01"), name)
                .getAbsolutePath();
    }

    private static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (final IOException ignored) {
            // Quiet close must not mask the original I/O failure.
        }
    }

    private static void copyStream(final InputStream input, final FileOutputStream output) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        // Only the bytes read are written, so the final partial buffer adds no padding.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    private File copyAssetIfMissing(String assetPath, File target) {
        // An existing non-empty file counts as already copied, so later calls skip it. An empty
        // file is copied again.
        if (target.isFile() && target.length() > 0) {
            return target;
        }
        File parent = target.getParentFile();
        // Throws only if the directory is still missing after mkdirs fails.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("Failed to create sherpa model directory: " + parent);
        }
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = assets.open(assetPath);
            output = new FileOutputStream(target);
            copyStream(input, output);
        } catch (IOException e) {
            // A partial copy is deleted so the non-empty check above does not later accept it.
            if (target.isFile() && !target.delete()) {
                target.deleteOnExit();
            }
            throw new IllegalStateException("Failed to copy sherpa asset: " + assetPath, e);
        } finally {
            // Both streams are closed even when the copy fails. closeQuietly keeps a close error
            // from replacing the exception already thrown.
            closeQuietly(output);
            closeQuietly(input);
        }
        return target;
    }

    static boolean isKeywordFileName(String name) {
        return KeywordsFileManager.isKeywordFileName(name);
    }

    private String readKeywords(String keywordsPath) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(keywordsPath);
            return joinKeywords(readLines(input));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read keywords file: " + keywordsPath, e);
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Skips null, blank and "#" lines, then joins the trimmed rest with '/'. For example, ["  a b
     * ", "#x", "", "c d"] gives "a b/c d". Input with no usable lines yields "", which initialize
     * rejects.
     */
    static String joinKeywords(List<String> lines) {
        List<String> keywordLines = new ArrayList<>();
        Iterator<String> iterator = lines.iterator();
        while (iterator.hasNext()) {
            String item = iterator.next();
            if (item == null) {
                continue;
            }
            String trimmed = item.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                keywordLines.add(trimmed);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < keywordLines.size(); index++) {
            if (index > 0) {
                builder.append('/');
            }
            builder.append(keywordLines.get(index));
        }
        return builder.toString();
    }

    /**
     * Each file is copied from the asset folder of the same name into its local path. The first
     * failed copy throws, and files copied before it stay in place.
     */
    private ModelPaths prepareModels() {
        Iterator<String> nameIterator = modelFileNames.iterator();
        while (nameIterator.hasNext()) {
            String fileName = nameIterator.next();
            copyAssetIfMissing("sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01/" + fileName, modelFile(fileName));
        }
        return new ModelPaths(
                modelFile("encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx").getAbsolutePath(),
                modelFile("decoder-epoch-12-avg-2-chunk-16-left-64.onnx").getAbsolutePath(),
                modelFile("joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx").getAbsolutePath(),
                modelFile("tokens.txt").getAbsolutePath()
        );
    }

    private static List<String> readLines(final InputStream input) throws IOException {
        List<String> lines = new ArrayList<>();
        // No charset is given, so the platform default applies, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return lines;
            }
            lines.add(line);
        }
    }

    /**
     * Returns the unmodifiable list, so callers cannot change which files are copied.
     */
    static List<String> getModelFileNames() {
        return modelFileNames;
    }

    private static final class ModelPaths {
        private final String encoderPath;
        private final String decoderPath;
        private final String joinerPath;
        private final String tokensPath;

        private ModelPaths(String encoderPath, String decoderPath, String joinerPath, String tokensPath) {
            this.encoderPath = encoderPath;
            this.decoderPath = decoderPath;
            this.joinerPath = joinerPath;
            this.tokensPath = tokensPath;
        }
    }

    /**
     * Throws instead of returning a missing path, so initialize fails before any native call.
     */
    private String keywordsFilePath(KeywordsFile keywords) {
        File file = new File(assetHelper.getKeywordsDir(), keywords.getFileName());
        if (!file.isFile()) {
            throw new IllegalStateException("Keywords file not found: " + file.getAbsolutePath());
        }
        return file.getAbsolutePath();
    }

    /**
     * Ids 0 and 101001 return the shared default. Any other positive id gets a new entry, for
     * example 42 gives "keywords_0000042.txt", and zero or negative ids throw. Locale.US keeps the
     * padded digits ASCII.
     */
    static KeywordsFile keywordsFor(int keywordsId) {
        if (keywordsId == 0 || keywordsId == DEFAULT_KEYWORDS.getId()) {
            return DEFAULT_KEYWORDS;
        }
        if (keywordsId <= 0) {
            throw new IllegalArgumentException("Unsupported keywords id: " + keywordsId);
        }
        return new KeywordsFile(keywordsId, String.format(Locale.US, "keywords_%07d.txt", keywordsId));
    }

    public long createStream() {
        // Checking currentKeywords also catches a failed initialize, because that field is set
        // last.
        if (spotterHandle == 0 || currentKeywords == null) {
            throw new IllegalStateException("Keyword spotter is not initialized");
        }
        return SherpaKwsEngine.createStream(spotterHandle, keywordsText);
    }

    /**
     * Calling release first frees any previous spotter, so a throw in a later step leaves every
     * field cleared. Models and keyword files must be in place before keywordsFilePath runs, since
     * it requires the file to exist.
     */
    public void initialize(int keywordsId) {
        release();
        KeywordsFile keywords = keywordsFor(keywordsId);
        ModelPaths paths = prepareModels();
        assetHelper.ensureKeywords();
        keywordsPath = keywordsFilePath(keywords);
        keywordsText = readKeywords(keywordsPath);
        // A file holding only comments or blank lines gives empty text and stops before the native
        // spotter is created.
        if (TextUtils.isEmpty(keywordsText)) {
            throw new IllegalStateException("No keywords found in " + keywordsPath);
        }
        // The spotter receives the keywords file path, while each stream receives the joined text.
        spotterHandle = SherpaKwsEngine.createSpotter(
                paths.encoderPath,
                paths.decoderPath,
                paths.joinerPath,
                paths.tokensPath,
                keywordsPath
        );
        // Assigned only after the native call returns, so any earlier exception leaves it null.
        currentKeywords = keywords;
    }

    public String decode(long stream, float[] samples, int sampleRate) {
        // Returns null without calling the engine when there is no spotter, the stream is 0, or
        // there are no samples. The sample count passed on is the array length.
        if (spotterHandle == 0 || stream == 0 || samples == null || samples.length == 0) {
            return null;
        }
        return SherpaKwsEngine.processSamples(spotterHandle, stream, samples, samples.length);
    }

    public void release() {
        if (spotterHandle != 0) {
            SherpaKwsEngine.releaseSpotter(spotterHandle);
            spotterHandle = 0;
        }
        currentKeywords = null;
        keywordsPath = null;
        keywordsText = null;
    }

    /**
     * Streams are freed one at a time here, because release frees only the spotter.
     */
    public void releaseStream(long stream) {
        SherpaKwsEngine.releaseStream(stream);
    }
}
