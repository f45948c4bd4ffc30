package app.update;

public interface ProgressListener {

    /**
     * Receives each stage with its progress values and message; the error is set when work fails.
     */
    void onProgress(String stage, int done, int total, String message, Exception error);
}
