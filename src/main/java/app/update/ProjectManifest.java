/*
 * Adds a path-keyed asset map to a version manifest; the map is copied at construction and exposed
 * read-only, so later changes to the caller's map don't show through.
 */
package app.update;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectManifest extends VersionManifest {

    private final Map<String, VersionedPath> assets;

    public ProjectManifest(String packageUrl, String remoteManifestUrl, String remoteVersionUrl, String version, Map<String, VersionedPath> assets) {
        super(packageUrl, remoteManifestUrl, remoteVersionUrl, version);
        this.assets = Collections.unmodifiableMap(new LinkedHashMap<>(assets));
    }

    public Map<String, VersionedPath> getAssets() {
        return assets;
    }
}
