package app.update;

/**
 * Pair of a path and its version
 */
public class VersionedPath {
    /**
     * Both fields are fixed at construction. The path is not checked and may be null.
     */
    private final long version;
    private final String path;

    public VersionedPath(long version, String path) {
        this.version = version;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getVersion() {
        return version;
    }

}
