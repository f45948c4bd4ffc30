/*
 * Holds the result of comparing two project manifests as three lists of asset paths: paths to add,
 * to replace and to delete. It also answers the two questions an update asks of them, namely how
 * much work there is and whether anything has to be fetched.
 */
package app.update;

import java.util.List;

/**
 * Asset paths to add, replace and delete, from the local project.manifest to the remote one.
 */
class ManifestDiff {

    private final List<String> added;
    private final List<String> replaced;
    private final List<String> deleted;

    ManifestDiff(List<String> added, List<String> replaced, List<String> deleted, List<String> unchanged,
                 String version, String packageUrl) {
        this.added = added;
        this.replaced = replaced;
        this.deleted = deleted;
    }

    List<String> getAdded() {
        return added;
    }

    List<String> getReplaced() {
        return replaced;
    }

    List<String> getDeleted() {
        return deleted;
    }

    /**
     * Deletions count as work too. In the test, one added, one replaced and one deleted path give
     * 3.
     */
    int getTotalCount() {
        return added.size() + replaced.size() + deleted.size();
    }

    /**
     * A diff that only deletes needs no download, because nothing new has to be fetched.
     */
    boolean needsDownload() {
        return !added.isEmpty() || !replaced.isEmpty();
    }
}
