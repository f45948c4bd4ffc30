package app.update;

abstract class UpdateDecider {

    enum UpdateSource {
        USE_PUBLISHED,
        RESTORE_PRELOADED,
        DOWNLOAD_FROM_NETWORK
    }

    /**
     * forceDownload always wins. Local copies are reused only when the published version equals
     * the packaged one; a null published version falls through to download.
     */
    static UpdateSource select(
            String currentPublishedVersion,
            String packagedVersion,
            boolean forceDownload,
            boolean hasPublishedBundle,
            boolean hasPackagedBundle
    ) {
        if (forceDownload) {
            return UpdateSource.DOWNLOAD_FROM_NETWORK;
        }
        if (currentPublishedVersion != null && currentPublishedVersion.equals(packagedVersion)) {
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
