/*
 * Unit tests for the update rules, run under Robolectric. They cover the choice of update source,
 * the manifest diff, the containment of zip entries, the stripping of a wrapper folder from full
 * update zips, and the joining of URL parts. Two helpers build an in-memory ProjectManifest from
 * path and md5 pairs, and a zip whose entry names are given.
 */
package app.update;

import static app.update.UpdateDecider.UpdateSource.DOWNLOAD_FROM_NETWORK;
import static app.update.UpdateDecider.UpdateSource.RESTORE_PRELOADED;
import static app.update.UpdateDecider.UpdateSource.USE_PUBLISHED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    @Test
    public void deciderForcesDownloadAndReusesOnlyTheMatchingVersion() {
        // Only the last three boolean arguments change across these rows. With equal versions, a
        // true third flag forces a download. With it false, a true fourth flag reuses the
        // published bundle, a true fifth flag restores the preloaded one, and all false downloads.
        // Different versions or null versions always download, whatever the flags.
        assertEquals(DOWNLOAD_FROM_NETWORK, UpdateDecider.select("1.0", "1.0", true, true, true));
        assertEquals(USE_PUBLISHED, UpdateDecider.select("1.0", "1.0", false, true, true));
        assertEquals(RESTORE_PRELOADED, UpdateDecider.select("1.0", "1.0", false, false, true));
        assertEquals(DOWNLOAD_FROM_NETWORK, UpdateDecider.select("1.0", "1.0", false, false, false));
        assertEquals(DOWNLOAD_FROM_NETWORK, UpdateDecider.select("1.1", "1.0", false, true, true));
        assertEquals(DOWNLOAD_FROM_NETWORK, UpdateDecider.select(null, null, false, true, true));
    }

    @Test
    public void diffSplitsAddedReplacedDeletedByMd5IgnoringCase() {
        // Traced: a.js has "AA" against "aa", equal ignoring case, so it is unchanged. b.js has
        // "bb" against "b2", so it is replaced. c.js exists only locally, so it is deleted. d.js
        // exists only remotely, so it is added.
        ProjectManifest local = manifest("a.js", "AA", "b.js", "bb", "c.js", "cc");
        ProjectManifest remote = manifest("a.js", "aa", "b.js", "b2", "d.js", "dd");
        ManifestDiff diff = new ManifestDiffer().compare(local, remote);
        assertEquals(Arrays.asList("d.js"), diff.getAdded());
        assertEquals(Arrays.asList("b.js"), diff.getReplaced());
        assertEquals(Arrays.asList("c.js"), diff.getDeleted());
        assertEquals(3, diff.getTotalCount());
        assertTrue(diff.needsDownload());

        // With no local manifest, every remote path counts as added.
        ManifestDiff fresh = new ManifestDiffer().compare(null, remote);
        assertEquals(Arrays.asList("a.js", "b.js", "d.js"), fresh.getAdded());
        // The remote keeps only a.js, so b.js and c.js are deleted and nothing needs downloading.
        ManifestDiff deletesOnly = new ManifestDiffer().compare(local, manifest("a.js", "aa"));
        assertEquals(Arrays.asList("b.js", "c.js"), deletesOnly.getDeleted());
        assertFalse(deletesOnly.needsDownload());
    }

    @Test
    public void zipEntriesMayNotLeaveTheTargetAndOneWrapperFolderIsStripped() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File evil = new File(dir, "evil.zip");
        // The entry's path points to the parent of the target. Extraction must fail with
        // ManifestException before anything is written there.
        Files.write(evil.toPath(), zip("../outside.txt"));
        File stage = new File(dir, "stage");
        try {
            BundleUpdateManager.unzip(evil, stage);
            fail("escaping entry accepted");
        } catch (ManifestException expected) {
            assertFalse(new File(dir, "outside.txt").exists());
        }
        try {
            // The path only leaves the target after normalization, since "a/../../" climbs two
            // levels. This is checked on the stream-based installer.
            BundleInstaller.installFromZip(new ByteArrayInputStream(zip("a/../../outside.txt")), new File(dir, "pub"));
            fail("escaping entry accepted");
        } catch (ManifestException expected) {
            assertFalse(new File(dir, "outside.txt").exists());
        }

        File wrapped = new File(dir, "wrapped.zip");
        // Everything sits under one top-level "web" folder, next to a __MACOSX entry. After
        // normalization the contents must sit directly in stage, and "web" must be gone.
        Files.write(wrapped.toPath(), zip("web/data/index.html", "web/version.manifest", "web/project.manifest",
                "__MACOSX/web/._index.html"));
        BundleUpdateManager.unzip(wrapped, stage);
        BundleUpdateManager.normalizeFullUpdateZip(stage);
        // Must not throw, because version.manifest and project.manifest are now at the root of
        // stage.
        BundleUpdateManager.requireFullUpdateLayout(stage);
        assertTrue(new File(stage, "data/index.html").isFile());
        assertFalse(new File(stage, "web").exists());
    }

    @Test
    public void urlsJoinBaseBundleVersionAndDataOnce() {
        assertEquals("http://h/b/game/1.0.zip", UrlPaths.zipPath("http://h/b/", "game", "1.0"));
        // Doubled and surrounding slashes in the base and the bundle name collapse to single
        // separators.
        assertEquals("http://h/b/game/1.0/version.manifest", UrlPaths.versionManifestPath("http://h/b//", "/game/", "1.0"));
        assertEquals("http://h/b/game/1.0/data/css/a.css", UrlPaths.dataPath("http://h/b/game", "1.0", "/css/a.css"));
        // A base that already ends in the version does not get "1.0" appended a second time.
        assertEquals("http://h/b/game/1.0/data/a.js", UrlPaths.dataPath("http://h/b/game/1.0/", "1.0", "a.js"));
        assertEquals("http://h/b/game/1.0/project.manifest", UrlPaths.resolveUrl("http://h/b/game", "1.0", "project.manifest"));
        // An absolute URL is returned unchanged, and a blank one resolves to null.
        assertEquals("https://cdn/p.manifest", UrlPaths.resolveUrl("http://h/b/game", "1.0", "https://cdn/p.manifest"));
        assertEquals(null, UrlPaths.resolveUrl("http://h/b/game", "1.0", " "));
    }

    /**
     * Every asset gets the version number 1. The LinkedHashMap keeps the paths in the order given.
     */
    private static ProjectManifest manifest(String... pathsAndMd5s) {
        Map<String, VersionedPath> assets = new LinkedHashMap<>();
        for (int i = 0; i < pathsAndMd5s.length; i += 2) {
            assets.put(pathsAndMd5s[i], new VersionedPath(1, pathsAndMd5s[i + 1]));
        }
        return new ProjectManifest("p", "project.manifest", "version.manifest", "1", assets);
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is simply its own name. Only the entry paths matter to
                // these tests.
                zip.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }
}
