/*
 * Runs the app inside the test JVM and makes the calls a host would make on it. The constructor
 * records how many JS strings the bridge had already evaluated, builds the activity through setup,
 * and pumps once. After that, run parses a calls-file line into words and dispatches it, call
 * hands a static bridge call to the GL thread, and pump advances the main looper while creating,
 * starting and destroying the services the app asked for. JS output is read incrementally: jsSeen
 * marks how far the bridge's evaluated list has been read, and unread holds strings not yet
 * returned by newJs or awaitJs.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the host's part and no more: builds AppActivity through its lifecycle, runs calls-file lines,
 * pumps the main looper and delivers the services the app starts and stops.
 */
public final class Launcher {
    /**
     * A word is either a double-quoted string, which may contain backslash escapes, or a run of
     * non-space characters. Group 1 holds the quoted body and group 2 the bare word.
     */
    private static final Pattern TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");
    private final ActivityController<AppActivity> controller;
    /**
     * Live services keyed by class name. Each class is created once, and later start intents reuse
     * it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented on every start, so each onStartCommand gets a new id.
     */
    private int startId = 0;
    private final List<String> unread = new ArrayList<>();
    private int jsSeen;

    private Launcher() {
        // Starts past JS evaluated before this launcher existed, so output from earlier tests in
        // the JVM is not reported.
        jsSeen = Cocos2dxJavascriptJavaBridge.evaluated().size();
        // setup drives the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        pump(0);
    }

    /** Starts the app as the host does. */
    public static Launcher start() {
        return new Launcher();
    }

    public AppActivity activity() {
        return controller.get();
    }

    /** Runs every line of a calls file; returns what it printed. */
    public List<String> runAll(String calls) throws Exception {
        List<String> out = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new StringReader(calls));
        // Output is kept in line order, and a line that throws stops the remaining lines.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            out.addAll(run(line));
        }
        return out;
    }

    /** Runs one calls-file line; returns the `ret:` and `js:` lines it printed. */
    public List<String> run(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line.trim());
        while (matcher.find()) {
            // In quoted words a backslash before a character is dropped, so an escaped quote
            // becomes a plain quote.
            words.add(matcher.group(1) != null ? matcher.group(1).replaceAll("\\\\(.)", "$1") : matcher.group(2));
        }
        List<String> out = new ArrayList<>();
        // Blank lines and lines whose first word starts with '#' print nothing.
        if (words.isEmpty() || words.get(0).startsWith("#")) {
            return out;
        }
        String rest = words.size() > 1 ? words.get(1) : "";
        switch (words.get(0)) {
            case "call":
                // call takes a class, a method and a signature, and passes every remaining word as
                // a String argument.
                String ret = "ret: " + call(words.get(1), words.get(2), words.get(3),
                        words.subList(4, words.size()).toArray());
                System.out.println(ret);
                out.add(ret);
                break;
            case "wait":
                pump(Long.parseLong(rest));
                break;
            case "grant":
            case "deny":
                answerPermission(words.get(0).equals("grant"));
                break;
            case "pause":
                // pause also stops the activity, and resume restarts it before resuming, in the
                // order of leaving and returning to the screen.
                controller.pause().stop();
                break;
            case "resume":
                controller.restart().resume();
                break;
            case "back":
                back();
                break;
            case "page":
                page(rest);
                break;
            case "click":
                // click takes the raw text after 'click ' (6 characters), so labels with spaces
                // need no quotes.
                click(line.trim().substring(6).trim());
                break;
            case "shot":
                shot(rest);
                break;
            default:
                throw new IllegalArgumentException("Unknown line: " + line);
        }
        // Every command ends with a pump and a JS sweep, so its 'js:' lines follow its 'ret:'
        // line.
        pump(0);
        for (String js : newJs()) {
            out.add("js: " + js);
        }
        return out;
    }

    /** jsb.reflection.callStaticMethod: the call runs on the GL thread while the main looper keeps going. */
    public Object call(String className, String method, String signature, Object... args) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // While the call runs on the GL thread, the main looper keeps being pumped, so a call that
        // needs main-thread work can still finish.
        activity().runOnGLThread(() -> {
            try {
                result.complete(Cocos2dxJavascriptJavaBridge.callStaticMethod(className, method, signature, args));
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        while (!result.isDone()) {
            pump(10);
        }
        // A failure in the call is rethrown here wrapped in an ExecutionException.
        return result.get();
    }

    /** Keeps the app running for about that many milliseconds. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while runs at least once, so pump(0) still idles the looper and delivers services
        // once.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServices();
            // Idles again because creating, starting or destroying services can post more
            // main-thread work.
            shadowOf(Looper.getMainLooper()).idle();
            if (millis > 0) {
                // The real sleep lets other threads progress. idleFor then advances the looper
                // clock by the same 10 ms so that delayed messages come due.
                sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        } while (System.currentTimeMillis() < end);
    }

    /** JS strings evaluated since the last look, after letting the GL thread finish what it was given. */
    public List<String> newJs() {
        collectJs();
        // Copying and then clearing returns each string only once.
        List<String> fresh = new ArrayList<>(unread);
        unread.clear();
        return fresh;
    }

    /** Waits up to the timeout for a JS string that contains the text; returns it, leaving later ones unread, or null. */
    public String awaitJs(String text, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            pump(20);
            collectJs();
            for (int i = 0; i < unread.size(); i++) {
                if (unread.get(i).contains(text)) {
                    String js = unread.get(i);
                    // Strings before the match are discarded along with it, not only kept back.
                    unread.subList(0, i + 1).clear();
                    return js;
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void collectJs() {
        CompletableFuture<Void> drained = new CompletableFuture<>();
        // The no-op completes after the GL tasks queued before it, so join waits until they have
        // run.
        activity().runOnGLThread(() -> drained.complete(null));
        drained.join();
        List<String> all = Cocos2dxJavascriptJavaBridge.evaluated();
        // If the list is shorter than jsSeen, nothing is added, and jsSeen drops to the list's
        // size.
        unread.addAll(all.subList(Math.min(jsSeen, all.size()), all.size()));
        jsSeen = all.size();
    }

    public void stop() {
        // Runs the teardown lifecycle through destroy, then pumps so that stop requests and posted
        // callbacks are handled.
        controller.pause().stop().destroy();
        pump(0);
    }

    private void deliverServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the started-service queue. The first intent for a class creates that service, and
        // each intent gets onStartCommand with the next start id.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            ServiceController<? extends Service> service = services.computeIfAbsent(
                    intent.getComponent().getClassName(), this::createService);
            service.get().onStartCommand(intent, 0, ++startId);
        }
        // A stopService request destroys the service if one exists.
        for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
            destroyService(intent.getComponent().getClassName());
        }
        // Iterates over a copy of the keys because destroyService removes entries. Services that
        // called stopSelf are destroyed as well.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroyService(name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> createService(String className) {
        try {
            // create runs onCreate before any onStartCommand is delivered.
            return Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
        } catch (ClassNotFoundException e) {
            // An intent naming an unknown class fails the test at once.
            throw new IllegalStateException(e);
        }
    }

    private void destroyService(String className) {
        ServiceController<? extends Service> service = services.remove(className);
        if (service != null) {
            // Names without a live service are ignored.
            service.destroy();
        }
    }

    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        // Every requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) {
            // Granting also records the permissions as held, so later permission checks in the app
            // see them as granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // As the platform answers: through the activity's result dispatch, which also ends the request in progress.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
    }

    /** The user leaves the screen the app started for a result: the platform answers RESULT_CANCELED. */
    private void back() {
        pump(0);
        // Pops the next screen still waiting for a result from the activity's queue.
        ShadowActivity.IntentForResult screen = shadowOf(activity()).getNextStartedActivityForResult();
        shadowOf(activity()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
    }

    /** The newest Cocos WebView navigates as the system WebView does: its client may take the URL, else it loads. */
    private void page(String url) {
        // WebViews are siblings of the GL surface view in its parent layout.
        ViewGroup layout = (ViewGroup) activity().getGLSurfaceView().getParent();
        WebView view = null;
        // Children are scanned from the last one added, so the topmost WebView is chosen.
        for (int i = 0; view == null && i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(layout.getChildCount() - 1 - i);
            view = child instanceof WebView ? (WebView) child : null;
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The request looks like a user tap on the main frame. If the client returns true, the app
        // has taken the URL and nothing is loaded.
        if (client == null || !client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        })) {
            // Otherwise the page-load callbacks fire and then loadUrl runs.
            shadowOf(view).performSuccessfulPageLoadClientCallbacks();
            view.loadUrl(url);
        }
    }

    private static View topWindow() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // The most recently added root is taken as the top window, such as a dialog over the
        // activity.
        return windows.getRootView(names[names.length - 1]);
    }

    private static void click(String text) {
        View view = find(topWindow(), text);
        if (view == null) {
            throw new IllegalArgumentException("No view shows or is described: " + text);
        }
        // Climbs to the nearest clickable ancestor, so that text inside a clickable layout still
        // clicks it.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // Subtrees that are not visible are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches exact text or an exact content description.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched from last to first, so the topmost match wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void shot(String file) throws Exception {
        View root = topWindow();
        // The size is at least 1x1, because createBitmap rejects zero dimensions, as for a view
        // not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
