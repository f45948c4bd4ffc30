package app.update;

abstract class UpdateDecider {

    enum UpdateSource {
        USE_PUBLISHED,
        RESTORE_PRELOADED,
        DOWNLOAD_FROM_NETWORK
    }

    /**
     * forceDownload always wins. Local copies are reused only when the requested version equals
     * the current one; a null requested version falls through to download.
     */
    static UpdateSource select(
            String requestedVersion,
            String currentVersion,
            boolean forceDownload,
            boolean hasPublishedBundle,
            boolean hasPackagedBundle
    ) {
        if (forceDownload) {
            return UpdateSource.DOWNLOAD_FROM_NETWORK;
        }
        if (requestedVersion != null && requestedVersion.equals(currentVersion)) {
            if (hasPublishedBundle) {
                return UpdateSource.USE_PUBLISHED;
            }
            if (hasPackagedBundle) {
                return UpdateSource.RESTORE_PRELOADED;
            }
        }
        return UpdateSource.DOWNLOAD_FROM_NETWORK;
    }
}
