/*
 * Compares two project manifests by asset path. Server paths missing locally are added, those
 * whose MD5 differs are changed, the rest are unchanged, and local paths absent on the server are
 * removed. A null current manifest makes every server asset added; sizes are never compared.
 */
package app.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class ManifestDiffer {

    ManifestDiff compare(ProjectManifest currentManifest, ProjectManifest serverManifest) {
        List<String> added = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        List<String> unchanged = new ArrayList<>();

        Map<String, VersionedPath> currentAssets =
                currentManifest == null ? Collections.emptyMap() : currentManifest.getAssets();
        Map<String, VersionedPath> serverAssets = serverManifest.getAssets();

        for (Map.Entry<String, VersionedPath> entry : serverAssets.entrySet()) {
            String path = entry.getKey();
            VersionedPath serverAsset = entry.getValue();
            VersionedPath currentAsset = currentAssets.get(path);
            if (currentAsset == null) {
                added.add(path);
                continue;
            }
            // MD5s compare case-insensitively. Example: current {a: 11, b: 22} and server {a: 33,
            // c: 44} give changed [a], added [c] and removed [b].
            if (!serverAsset.getMd5().equalsIgnoreCase(currentAsset.getMd5())) {
                changed.add(path);
                continue;
            }
            unchanged.add(path);
        }

        for (String path : currentAssets.keySet()) {
            if (!serverAssets.containsKey(path)) {
                removed.add(path);
            }
        }

        return new ManifestDiff(
                added,
                changed,
                removed,
                unchanged,
                serverManifest.getVersion(),
                serverManifest.getPackageUrl()
        );
    }
}
