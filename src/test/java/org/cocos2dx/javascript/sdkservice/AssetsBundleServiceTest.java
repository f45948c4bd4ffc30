/*
 * Runs the game's web bundle calls end to end against a bundle server on loopback that serves a
 * temporary directory. publish lays out manifests, data files and a zip for each version; load
 * starts an update through the game's loadWebBundle and waits for any earlier update thread; until
 * collects the JavaScript the app sends back until a given phase or notice shows up. The tests
 * cover the full install, skipping the same version, the add, replace and delete plan, rejection
 * on a bad md5, forced zip installs, restoring a packaged zip, the local web server's responses,
 * and restarting it on resume. Two pure static checks cover when a start counts as pending and
 * when the server is restored.
 */
package org.cocos2dx.javascript.sdkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.raltanix.service.webserver.CoreService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.update.BundleUpdateManager;
import launcher.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web bundle jobs through the game's calls, against a loopback bundle server made here. */
@RunWith(RobolectricTestRunner.class)
public class AssetsBundleServiceTest {
    /**
     * Slash-separated class name and method signature, the forms Launcher.call takes.
     */
    private static final String ABS = "org/cocos2dx/javascript/sdkservice/AssetsBundleService";
    private static final String LOAD = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)Z";
    /**
     * Prefixes of the JavaScript calls that report update phases and web server events.
     */
    private static final String PHASE = "onPhaseProgressNotify(\"";
    private static final String NOTIFY = "onWebServerNotify(\"";

    private File site;
    private HttpServer server;
    private String base;
    private Launcher app;

    @Before
    public void setUp() throws IOException {
        // A fresh directory per test holds everything the bundle server serves.
        site = Files.createTempDirectory("bundles").toFile();
        // Port 0 lets the system pick a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path maps directly onto a file under site, so /b/game/1.0.0.zip serves
            // site/b/game/1.0.0.zip.
            File file = new File(site, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A missing file answers 404 with length -1, meaning no body; a found file is sent in
            // full with its length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // base ends in /b because publish writes under site/b.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/b";
        app = Launcher.start();
    }

    @After
    public void tearDown() {
        // Stops at once so the next test can bind its own server.
        server.stop(0);
    }

    @Test
    public void loadWebBundleInstallsSkipsPatchesRefusesBadMd5AndForcesZip() throws Exception {
        publish("game", "1.0.0", files("index.html", "v1", "a.js", "a1", "c.js", "c1"), null);
        // First install of version 1.0.0 with no local copy: planning reports 0, 0 and
        // "full-update".
        assertEquals(true, load("game", "1.0.0", false));
        String js = until(PHASE + "finished\", 1, 1, \"1.0.0\")");
        assertTrue(js, js.contains(PHASE + "planning\", 0, 0, \"full-update\")") && js.contains(PHASE + "downloading\""));
        File bundle = BundleUpdateManager.getInstance().getBundleFile("game");
        assertEquals("a1", read(bundle, "data/a.js"));

        // Loading the installed version again is skipped.
        load("game", "1.0.0", false);
        until(PHASE + "skipped\", 1, 1, \"1.0.0\")");

        publish("game", "1.0.1", files("index.html", "v1", "a.js", "a2", "b.js", "b2"), null);
        // From 1.0.0 to 1.0.1, index.html is unchanged, a.js is replaced, b.js is added and c.js
        // is deleted, giving 3, 3 and "add=1,replace=1,delete=1".
        load("game", "1.0.1", false);
        js = until(PHASE + "finished\", 1, 1, \"1.0.1\")");
        assertTrue(js, js.contains(PHASE + "planning\", 3, 3, \"add=1,replace=1,delete=1\")"));
        assertEquals("a2", read(bundle, "data/a.js"));
        assertEquals("b2", read(bundle, "data/b.js"));
        assertFalse(new File(bundle, "data/c.js").exists());

        publish("game", "1.0.2", files("index.html", "v3", "a.js", "a3", "b.js", "b2"), "a.js");
        // a.js is listed with a wrong md5, so the update fails and the installed 1.0.1 files and
        // manifest stay as they were.
        load("game", "1.0.2", false);
        until(NOTIFY + "error\"");
        assertEquals("a2", read(bundle, "data/a.js"));
        assertTrue(read(bundle, "version.manifest").contains("\"1.0.1\""));

        // Deleting a local file and forcing a load of the same version reinstalls from the zip as
        // a full update, bringing b.js back.
        new File(bundle, "data/b.js").delete();
        load("game", "1.0.1", true);
        js = until(PHASE + "finished\", 1, 1, \"1.0.1\")");
        assertTrue(js, js.contains(PHASE + "planning\", 0, 0, \"full-update\")"));
        assertEquals("b2", read(bundle, "data/b.js"));
    }

    @Test
    public void loadWebBundleRestoresPackagedZipForItsVersion() throws Exception {
        // Nothing is published for main, so its files come from the packaged main.zip, which
        // planning names.
        load("main", "1.0.0", false);
        String js = until(PHASE + "finished\", 1, 1, \"1.0.0\")");
        assertTrue(js, js.contains(PHASE + "planning\", 0, 0, \"main.zip\")"));
        File bundle = BundleUpdateManager.getInstance().getBundleFile("main");
        assertTrue(read(bundle, "data/index.html").contains("main 1.0.0"));
    }

    @Test
    public void startWebServerServesTheBundleAndStopWebServerStopsIt() throws Exception {
        // Starting before the bundle has been installed reports an error instead of a start.
        app.call(ABS, "startWebServer", "(Ljava/lang/String;Ljava/lang/String;)V", "absent", "1.0.0");
        until(NOTIFY + "error\", \"Loaded WebBundle directory is not ready.\")");

        publish("site", "1.0.0", files("index.html", "<html><head></head><body>site</body></html>", "a.png", "0123456789"), null);
        load("site", "1.0.0", true);
        until(PHASE + "finished\"");
        // A file placed under tk-remote-res is served later at /cocos-assets/x.json.
        File remote = new File(app.activity().getFilesDir(), "tk-remote-res/x.json");
        remote.getParentFile().mkdirs();
        Files.write(remote.toPath(), "{}".getBytes(StandardCharsets.UTF_8));

        app.call(ABS, "startWebServer", "(Ljava/lang/String;Ljava/lang/String;)V", "site", "1.0.0");
        until(NOTIFY + "started\", \"http://127.0.0.1:8080/site/?v=1.0.0\")");

        HttpURLConnection page = get("/site/", null);
        assertEquals(200, page.getResponseCode());
        // Pages are sent with no-store, and the served HTML carries an android-media-compatibility
        // marker next to the bundle's own text.
        assertTrue(page.getHeaderField("Cache-Control").contains("no-store"));
        String html = body(page);
        assertTrue(html, html.contains("android-media-compatibility") && html.contains("site"));
        // Bytes 2 to 4 of the ten-byte "0123456789" are "234", sent as 206 with Content-Range
        // "bytes 2-4/10".
        HttpURLConnection ranged = get("/site/a.png", "bytes=2-4");
        assertEquals(206, ranged.getResponseCode());
        assertEquals("bytes 2-4/10", ranged.getHeaderField("Content-Range"));
        assertEquals("234", body(ranged));
        HttpURLConnection cocos = get("/cocos-assets/x.json", null);
        assertEquals(200, cocos.getResponseCode());
        assertEquals("{}", body(cocos));
        assertEquals(404, get("/nope.js", null).getResponseCode());

        app.call(ABS, "stopWebServer", "()V");
        // A stop asked for by the game reports stopped with false.
        until(NOTIFY + "stopped\", false)");
    }

    @Test
    public void resumeRestoresAServerThatShouldRun() throws Exception {
        publish("site", "1.0.0", files("index.html", "<html>site</html>"), null);
        load("site", "1.0.0", true);
        until(PHASE + "finished\"");
        app.call(ABS, "startWebServer", "(Ljava/lang/String;Ljava/lang/String;)V", "site", "1.0.0");
        until(NOTIFY + "started\"");

        app.run("pause");
        // Stopping the service directly, while paused, reports stopped with true, unlike a stop
        // asked for by the game.
        app.activity().stopService(new Intent(app.activity(), CoreService.class));
        until(NOTIFY + "stopped\", true)");
        // Resuming starts the server again, so the page answers 200 once more.
        app.run("resume");
        until(NOTIFY + "started\"");
        assertEquals(200, get("/site/", null).getResponseCode());

        app.call(ABS, "stopWebServer", "()V");
        until(NOTIFY + "stopped\"");
    }

    @Test
    public void aStartIsPendingUpToItsTimeoutAndRestoreNeedsForegroundDesiredAndStopped() {
        // Arguments are the in-flight flag, the start time, the current time and the timeout: with
        // the flag off it is never pending.
        assertFalse(AssetsBundleService.isWebServerStartInFlight(false, 1000, 1001, 15000));
        // 16000 - 1000 = 15000 equals the timeout and still counts as pending; one millisecond
        // more does not.
        assertTrue(AssetsBundleService.isWebServerStartInFlight(true, 1000, 16000, 15000));
        assertFalse(AssetsBundleService.isWebServerStartInFlight(true, 1000, 16001, 15000));
        // A start time of 0 counts as pending whatever the current time.
        assertTrue(AssetsBundleService.isWebServerStartInFlight(true, 0, 99999, 15000));
        // Only the combination true, true, false restores among these cases; each other case flips
        // one of its arguments.
        assertTrue(AssetsBundleService.shouldRestoreWebServer(true, true, false));
        assertFalse(AssetsBundleService.shouldRestoreWebServer(false, true, false));
        assertFalse(AssetsBundleService.shouldRestoreWebServer(true, false, false));
        assertFalse(AssetsBundleService.shouldRestoreWebServer(true, true, true));
    }

    /** Every JS string up to the first that contains the text; fails after 10 s without it. */
    private String until(String text) {
        StringBuilder seen = new StringBuilder();
        // The ten-second limit is checked before each pump, so the assertion message shows
        // everything seen when time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (seen.indexOf(text) < 0) {
            assertTrue("no " + text + " in:\n" + seen, System.currentTimeMillis() < end);
            app.pump(20);
            // Everything seen is kept and returned, so callers can also check phases reported
            // before the one waited for.
            app.newJs().forEach(js -> seen.append(js).append('\n'));
        }
        return seen.toString();
    }

    /** Waits for the previous update thread: it notifies "finished" or "error" before it releases the transaction. */
    private Object load(String bundle, String version, boolean force) throws Exception {
        // Update threads are found by name, and joining them keeps a new load from starting while
        // an earlier update still holds the transaction.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("bundle-web-update-thread")) {
                thread.join();
            }
        }
        // force is passed as "true" or "false" text, like the other arguments.
        return app.call(ABS, "loadWebBundle", LOAD, base, bundle, version, String.valueOf(force));
    }

    private static Map<String, String> files(String... pathsAndTexts) {
        Map<String, String> files = new LinkedHashMap<>();
        // Arguments alternate path then text, so an odd count throws on the missing last text.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            // A LinkedHashMap keeps the argument order for the manifest's asset list and the zip
            // entries.
            files.put(pathsAndTexts[i], pathsAndTexts[i + 1]);
        }
        return files;
    }

    /** Lays out b/name/version/{data, manifests} and b/name/version.zip; badMd5 names an asset listed with a wrong md5. */
    private void publish(String name, String version, Map<String, String> files, String badMd5) throws Exception {
        // Both manifests share this head; packageUrl points at base/name, the directory that holds
        // each version.
        String head = "{\"packageUrl\":\"" + base + "/" + name + "\",\"remoteManifestUrl\":\"project.manifest\","
                + "\"remoteVersionUrl\":\"version.manifest\",\"version\":\"" + version + "\"";
        StringBuilder assets = new StringBuilder();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
            // The asset named by badMd5 is listed with a fixed digest in place of the one computed
            // from its data.
            String md5 = file.getKey().equals(badMd5) ? "00000000000000000000000000000000" : md5(data);
            assets.append(assets.length() == 0 ? "" : ",").append('"').append(file.getKey())
                    .append("\":{\"size\":").append(data.length).append(",\"md5\":\"").append(md5).append("\"}");
            entries.put("data/" + file.getKey(), data);
        }
        // version.manifest holds only the head, while project.manifest adds the assets with their
        // sizes and digests.
        entries.put("version.manifest", (head + "}").getBytes(StandardCharsets.UTF_8));
        entries.put("project.manifest", (head + ",\"assets\":{" + assets + "}}").getBytes(StandardCharsets.UTF_8));
        File dir = new File(site, "b/" + name + "/" + version);
        dir.mkdirs();
        // The zip sits beside the version directory, as b/name/1.0.0.zip next to b/name/1.0.0, and
        // holds the same entries.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir.getParentFile(), version + ".zip")))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                File file = new File(dir, entry.getKey());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), entry.getValue());
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // Formatting a byte with %02x gives two lower-case digits, so byte -1 becomes "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String read(File dir, String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection get(String path, String range) throws IOException {
        // Requests go to the app's local server on port 8080, not the bundle server; nothing is
        // sent until the caller reads a response.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // getInputStream throws on error codes, so this is only used on responses expected to
        // succeed.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
