/*
 * Checks how request paths map to files under a root of bundles laid out as '<name>/data/...', and
 * how Range headers become byte spans. A path that names a bundle resolves inside that bundle's
 * data folder. Other paths fall back to the active bundle given as the third argument, or, when
 * none is given and the root holds a single bundle, to that bundle. Encoded dot segments and
 * missing files resolve to null. The resource resolver and the URL builder are checked on the same
 * tree.
 */
package com.raltanix.service.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.webserver.ServerPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAssetHandlerTest {

    @Test
    public void pathsResolveToTheNamedBundleThenTheActiveOneAndStayInside() throws Exception {
        File root = Files.createTempDirectory("public").toFile();
        File game = touch(root, "game/data/index.html");
        File css = touch(root, "game/data/css/a.css");
        File other = touch(root, "other/data/index.html");
        touch(root, "game/secret.txt");
        // '/game/' ends at a folder, so the fourth argument, the index file, is appended. The
        // named bundle wins over the active 'other'.
        assertEquals(game, WebAssetHandler.resolveAsset(root, "/game/", "other", "index.html"));
        assertEquals(css, WebAssetHandler.resolveAsset(root, "/game/css/a.css", "other", "index.html"));
        // Without a bundle prefix, '/css/a.css' is looked up in the active bundle 'game'.
        assertEquals(css, WebAssetHandler.resolveAsset(root, "/css/a.css", "game", "index.html"));
        assertEquals(other, WebAssetHandler.resolveAsset(root, "/", "other", "index.html"));
        // A folder path without a trailing slash returns the folder itself, not its index.
        assertEquals(css.getParentFile(), WebAssetHandler.resolveAsset(root, "/game/css", null, "index.html"));
        // '%2e%2e' decodes to '..', which would reach game/secret.txt outside the data folder, so
        // the result is null.
        assertNull(WebAssetHandler.resolveAsset(root, "/game/%2e%2e/secret.txt", "game", "index.html"));
        // A missing file gives null rather than falling back to the index.
        assertNull(WebAssetHandler.resolveAsset(root, "/nope.js", "game", "index.html"));
        // With no active bundle and two bundles in the root, unprefixed paths resolve to nothing.
        assertNull(WebAssetHandler.resolveAsset(root, "/a.css", null, "index.html"));

        File single = Files.createTempDirectory("single").toFile();
        File only = touch(single, "only/data/a.css");
        touch(single, "only/data/index.html");
        assertEquals(only, WebAssetHandler.resolveAsset(single, "/a.css", null, "index.html"));

        File remote = touch(root, "res/a b.json");
        touch(root, "outside.json");
        // The '/cocos-assets/' prefix is stripped and '%20' is decoded to a space.
        assertEquals(remote, CocosResourceHandler.resolveResource(remote.getParentFile(), "/cocos-assets/a%20b.json"));
        // An encoded slash after '..' still cannot leave the resource folder.
        assertNull(CocosResourceHandler.resolveResource(remote.getParentFile(), "/cocos-assets/..%2Foutside.json"));
        // A path without the prefix is not a resource.
        assertNull(CocosResourceHandler.resolveResource(remote.getParentFile(), "/game/a b.json"));
        // The version is trimmed, and its inner space is form-encoded as '+'.
        assertEquals("http://127.0.0.1:8080/game/?v=1+2", ServerPaths.buildUrlWithVersion(8080, "game", " 1 2 "));
    }

    @Test
    public void rangesAreSingleByteSpansClampedToTheFile() {
        // Ranges are inclusive, so 2-4 of 10 bytes covers three bytes.
        assertEquals("bytes 2-4/10", WebAssetHandler.parseRange("bytes=2-4", 10).contentRange());
        assertEquals("bytes 5-9/10", WebAssetHandler.parseRange("bytes=5-", 10).contentRange());
        // A suffix range counts from the end: the last 3 of 10 bytes are 7-9. A suffix longer than
        // the file covers the whole file.
        assertEquals("bytes 7-9/10", WebAssetHandler.parseRange("bytes=-3", 10).contentRange());
        assertEquals("bytes 0-9/10", WebAssetHandler.parseRange("bytes=-30", 10).contentRange());
        // An end past the file is clamped to size-1, so 8-50 of 10 gives bytes 8 and 9, a length
        // of 2.
        assertEquals("bytes 8-9/10", WebAssetHandler.parseRange("bytes=8-50", 10).contentRange());
        assertEquals(2, WebAssetHandler.parseRange("bytes=8-50", 10).responseLength());
        assertEquals("bytes */10", WebAssetHandler.parseRange("bytes=10-", 10).contentRange());
        assertEquals("bytes */10", WebAssetHandler.parseRange("bytes=4-2", 10).contentRange());
        assertEquals("bytes */10", WebAssetHandler.parseRange("bytes=-0", 10).contentRange());
        // Against an empty file, even a malformed start yields the unsatisfiable form, while 'a-b'
        // against 10 bytes below gives null.
        assertEquals("bytes */0", WebAssetHandler.parseRange("bytes=x-", 0).contentRange());
        // Null marks a header to ignore: several spans, another unit, non-numeric bounds, or no
        // header at all.
        assertNull(WebAssetHandler.parseRange("bytes=1-2,4-5", 10));
        assertNull(WebAssetHandler.parseRange("items=1-2", 10));
        assertNull(WebAssetHandler.parseRange("bytes=a-b", 10));
        assertNull(WebAssetHandler.parseRange(null, 10));
    }

    private static File touch(File root, String path) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes());
        return file.getCanonicalFile();
    }
}
