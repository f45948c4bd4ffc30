package app.update;

/**
 * Pair of an asset's size and its MD5
 */
public class VersionedPath {
    /**
     * Both fields are fixed at construction. The MD5 is not checked and may be null.
     */
    private final long size;
    private final String md5;

    public VersionedPath(long size, String md5) {
        this.size = size;
        this.md5 = md5;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }

}
