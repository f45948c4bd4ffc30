/*
 * Holds the settings of the bundle update as an immutable object that only its Builder can create.
 * Callers chain the Builder's setters, each of which returns the same Builder, and then call
 * build(), which copies every value into a new BundleConfig. The getters then read those copies.
 */
package app.update;

/**
 * Settings of the bundle update: the root directory under filesDir, download threads, timeouts and
 * retries.
 */
public class BundleConfig {

    private final String rootDirName;
    private final String manifestUrl;
    private final int maxConcurrency;
    private final int connectTimeout;
    private final int readTimeout;
    private final int maxRetries;

    /**
     * Values are copied when build() runs, so a later change to the Builder never reaches a config
     * that was already built.
     */
    private BundleConfig(Builder builder) {
        this.rootDirName = builder.rootDirName;
        this.manifestUrl = builder.manifestUrl;
        this.maxConcurrency = builder.maxConcurrency;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.maxRetries = builder.maxRetries;
    }

    public String getRootDirName() {
        return rootDirName;
    }

    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Any value that is never set stays null for the strings or 0 for the ints, and build() checks
     * none of them. The setter names differ from the getters: setConcurrency feeds
     * getMaxConcurrency and setRetryCount feeds getMaxRetries.
     */
    public static class Builder {
        private String rootDirName;
        private String manifestUrl;
        private int maxConcurrency;
        private int connectTimeout;
        private int readTimeout;
        private int maxRetries;

        public Builder setBundleRootDir(String rootDirName) {
            this.rootDirName = rootDirName;
            return this;
        }

        public Builder setManifestUrl(String manifestUrl) {
            this.manifestUrl = manifestUrl;
            return this;
        }

        public Builder setConcurrency(int maxConcurrency) {
            this.maxConcurrency = maxConcurrency;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setRetryCount(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Each call returns a new object, so one Builder can produce several configs.
         */
        public BundleConfig build() {
            return new BundleConfig(this);
        }
    }
}
