package app.update;

public interface ProgressListener {

    /**
     * Receives the package, the progress values and the path when work fails.
     */
    void onFailure(String packagePath, int totalBytesReceived, int percent, String relativePath, Exception e);
}
