/*
 * Parses project.manifest and version.manifest JSON text with org.json. Required string fields
 * must be present and non-blank. JSON errors are wrapped in ManifestException, while a blank field
 * throws ManifestException directly.
 */
package app.update;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ManifestParser {

    ProjectManifest parseProjectManifest(String content) throws ManifestException {
        try {
            JSONObject root = new JSONObject(content);
            JSONObject assetsObject = root.getJSONObject("assets");
            // LinkedHashMap keeps assets in the order the JSON keys are iterated.
            Map<String, VersionedPath> assets = new LinkedHashMap<>();

            Iterator<String> keys = assetsObject.keys();
            while (keys.hasNext()) {
                String path = keys.next();
                JSONObject item = assetsObject.getJSONObject(path);
                // Each asset must be an object with a numeric size and a non-blank md5, e.g.
                // {"size": 120, "md5": ...}; any other shape fails the whole manifest.
                assets.put(path, new VersionedPath(item.getLong("size"), requireString(item, "md5")));
            }

            return new ProjectManifest(
                    requireString(root, "packageUrl"),
                    requireString(root, "remoteManifestUrl"),
                    requireString(root, "remoteVersionUrl"),
                    requireString(root, "version"),
                    assets
            );
        } catch (JSONException exception) {
            throw new ManifestException("Failed to parse project.manifest", exception);
        }
    }

    VersionManifest parseVersionManifest(String content) throws ManifestException {
        try {
            JSONObject root = new JSONObject(content);
            return new VersionManifest(
                    requireString(root, "packageUrl"),
                    requireString(root, "remoteManifestUrl"),
                    requireString(root, "remoteVersionUrl"),
                    requireString(root, "version")
            );
        } catch (JSONException exception) {
            throw new ManifestException("Failed to parse version.manifest", exception);
        }
    }

    private String requireString(JSONObject jsonObject, String key) throws JSONException, ManifestException {
        // getString throws JSONException for a missing key, which the callers wrap. The value is
        // returned untrimmed, so callers that need clean text trim it themselves.
        String value = jsonObject.getString(key);
        if (value == null || value.trim().isEmpty()) {
            throw new ManifestException("Manifest field is empty: " + key);
        }
        return value;
    }
}
