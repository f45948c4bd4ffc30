/*
 * Holds the manifest fields as an immutable value, set once in the constructor and read through
 * getters.
 */
package app.update;

/**
 * The four fields of version.manifest; project.manifest adds its assets.
 */
public class VersionManifest {

    private final String packageUrl;
    private final String remoteManifestUrl;
    private final String remoteVersionUrl;
    private final String version;

    /**
     * All four parameters are Strings, so the compiler cannot catch swapped arguments. The order
     * is package URL, remote manifest URL, remote version URL, version.
     */
    public VersionManifest(String packageUrl, String remoteManifestUrl, String remoteVersionUrl, String version) {
        this.packageUrl = packageUrl;
        this.remoteManifestUrl = remoteManifestUrl;
        this.remoteVersionUrl = remoteVersionUrl;
        this.version = version;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public String getRemoteManifestUrl() {
        return remoteManifestUrl;
    }

    public String getVersion() {
        return version;
    }
}
