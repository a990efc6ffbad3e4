/*
 * Gives each Robolectric test a fresh core store and a connected ReaderService, then drives the
 * service the way Android would, with windows, accessibility events, gestures and earcon loads.
 * Every driver ends in settle, which drains the main looper and the service's own loopers so that
 * queued speech reaches the text-to-speech shadow before a test reads it. spoken returns that
 * shadow's whole history, so saidBy counts the entries before an action and keeps only the ones
 * added after it. cleanCore has to run before a service is built, and connect does that for its
 * callers.
 */
package com.bralavan.screenreader.service;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityGestureEvent;
import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import app.actions.EarconPlayer;

import com.bralavan.screenreader.core.Core;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test helper: a connected ReaderService on a clean core store, and what it has said. */
public final class Harness {
    private Harness() {}

    /** Starts the core on a new store file, so each test begins with no settings and no running service. */
    public static void cleanCore() {
        // A service connected by an earlier test in this sandbox is not running for this one.
        ReaderService.instance = null;
        Core.INSTANCE.setEffects(null);
        // The store file is deleted before Core.init, so init finds no file and starts from
        // defaults; other tests reopen this same path to check that settings persist.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fsr_config.json");
        store.delete();
        Core.init(store.getPath());
    }

    /** Creates and connects the service as Android does when it is switched on. */
    public static ReaderService connect() {
        cleanCore();
        // cleanCore runs first so the static instance is cleared before create, and the new
        // service is the one tests see.
        ReaderService service = Robolectric.buildService(ReaderService.class).create().get();
        // Robolectric does not connect a created service by itself, so the call Android makes on
        // enable is made here, and settle then runs the setup it queued.
        service.onServiceConnected();
        settle(service);
        return service;
    }

    /** Runs what the main looper and the service's walker and effect threads have queued. */
    public static void settle(ReaderService service) {
        // One thread often posts to another (walker to speech, effects to main), and such a hop
        // runs only on a later pass; three passes cover chains up to that depth, and a last
        // main-looper drain picks up what the final pass posted back.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (service != null) {
                // This is called every pass because the service may create its engine during a
                // pass, and nothing is spoken until onInit has reported success.
                engineReady(service);
                shadowOf(service.walkerThread.getLooper()).idle();
                shadowOf(service.fxThread.getLooper()).idle();
                // The worker thread is optional and is drained only when getWorker returns one.
                if (service.getWorker() != null) shadowOf(service.getWorker().thread.getLooper()).idle();
                shadowOf(service.speech.getThread().getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Marks every earcon loaded, as SoundPool reports once it has read the files. */
    public static void loadEarcons(ReaderService service) {
        for (String name : EarconPlayer.soundNames) {
            // SoundPool plays only samples reported loaded, so each path is marked loaded by hand;
            // the paths must equal what the service passed to the pool, which earconPath rebuilds.
            shadowOf(service.sounds.pool).notifyPathLoaded(earconPath(service, name), true);
        }
    }

    /** Switches Sounds on by the Toggle sounds action, as a user does, then loads the earcons it has reloaded. */
    public static void switchSoundsOn(ReaderService service) {
        // Toggling goes through a double-tap binding, so the double tap gesture is rebound as a
        // side effect.
        saidForAction(service, "READER_TOGGLE_SOUNDS");
        loadEarcons(service);
    }

    /** Whether the earcon of that name (EarconPlayer.soundNames) was played. */
    public static boolean earconPlayed(ReaderService service, String name) {
        return shadowOf(service.sounds.pool).wasPathPlayed(earconPath(service, name));
    }

    private static String earconPath(ReaderService service, String name) {
        // Built the same way the service names its files, from the earcon directory, the fixed
        // prefix and the sound name, so both sides agree on the absolute path.
        return new File(service.sounds.earconDir, "v8_" + name + ".wav").getAbsolutePath();
    }

    /**
     * Installs the Shizuku stand-in (stubs/java/shizukustandin) as the Shizuku app does: its package present with a
     * launcher activity, and its binder handed to the client; granted = the user has already allowed this app.
     */
    public static shizukustandin.ShizukuServer installShizuku(boolean granted) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName main = new android.content.ComponentName(shizukustandin.ShizukuServer.PACKAGE, shizukustandin.ShizukuServer.PACKAGE + ".MainActivity");
        // A package manager that can resolve a launcher activity for the package is how the client
        // finds the app installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // A new app process starts with no bound user service.
        com.bralavan.screenreader.shizuku.ShizukuBridge.shellService = null;
        // granted decides whether the server answers the permission check as already allowed, so a
        // test can cover both the prompt and the allowed path.
        shizukustandin.ShizukuServer server = new shizukustandin.ShizukuServer(app, granted);
        rikka.shizuku.Shizuku.onBinderReceived(server, app.getPackageName());
        return server;
    }

    /** The text-to-speech engine reports it is ready, as Android does once the engine is bound. */
    public static void engineReady(ReaderService service) {
        TextToSpeech tts = service.speech.tts;
        // The ready check keeps onInit from firing twice, since settle calls this on every pass.
        if (tts != null && !service.speech.ready) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * Static and never reset, so ids keep rising across tests in one JVM and two nodes never share
     * one; the first child gets 1.
     */
    private static long nextViewId = 1;

    /**
     * Adds the children to root, each with a source id of its own as every view of a device window has (a node made
     * for a test has none, and no public setter); a walk reaches them through ShadowPrefetchNode. Returns root.
     */
    public static android.view.accessibility.AccessibilityNodeInfo withChildren(android.view.accessibility.AccessibilityNodeInfo root, android.view.accessibility.AccessibilityNodeInfo... children) {
        for (android.view.accessibility.AccessibilityNodeInfo child : children) {
            // Without a distinct source id, nodes made for a test look like the same view to a
            // walk that keys on ids.
            org.robolectric.util.ReflectionHelpers.setField(child, "mSourceNodeId", nextViewId++);
            shadowOf(root).addChild(child);
        }
        return root;
    }

    /** A node showing text on the screen. */
    public static AccessibilityNodeInfo node(String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setVisibleToUser(true);
        return node;
    }

    /**
     * Shows the window id of app pkg with its title, filling the screen, whose root has no text and holds the given rows,
     * as Android reports a new window; the service walks it.
     */
    public static void showWindow(ReaderService service, int id, String pkg, String title, AccessibilityNodeInfo... rows) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setId(id);
        shadowOf(window).setActive(true);
        shadowOf(window).setTitle(title);
        shadowOf(window).setBoundsInScreen(new Rect(0, 0, 1080, 2400));
        AccessibilityNodeInfo root = node(null);
        root.setBoundsInScreen(new Rect(0, 0, 1080, 2400));
        shadowOf(root).setAccessibilityWindowInfo(window);
        // Rows are stacked 200 px tall from the top: row 0 covers y 0 to 200, row 1 covers 200 to
        // 400, and so on, so a touch at y 250 lands on the second row.
        for (int i = 0; i < rows.length; i++) rows[i].setBoundsInScreen(new Rect(0, 200 * i, 1080, 200 * i + 200));
        withChildren(root, rows);
        shadowOf(window).setRoot(root);
        // Both the window list and the active root are set before the events, because the service
        // reads them when it handles them.
        shadowOf(service).setWindows(Collections.singletonList(window));
        shadowOf(service).setRootInActiveWindow(root);
        // A state change for this window id and package, followed by a windows-changed event, is
        // what makes the service walk the new window; the package is also what FOREGROUND_APP
        // conditions compare against.
        AccessibilityEvent changed = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shadowOf(changed).setWindowId(id);
        changed.setPackageName(pkg);
        service.onAccessibilityEvent(changed);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        settle(service);
    }

    /** What the service says while action runs and its threads settle (a gesture's silencing space left out). */
    public static List<String> saidBy(ReaderService service, Runnable action) {
        int before = spoken().size();
        action.run();
        settle(service);
        List<String> said = spoken();
        // The slice is copied so removeIf works on a list of its own rather than on a view of the
        // full history.
        said = new ArrayList<>(said.subList(before, said.size()));
        said.removeIf(String::isBlank);
        return said;
    }

    /** What the service says when a double tap runs the reader action type. */
    public static List<String> saidForAction(ReaderService service, String type) {
        // The type is pasted into the JSON as is, so it must not hold a quote or a backslash; the
        // double tap gesture stays bound to it after the call.
        Core.setGestureActions("double_tap", "[{\"type\": \"" + type + "\"}]");
        return saidFor(service, AccessibilityService.GESTURE_DOUBLE_TAP);
    }

    /** What the service says for the gesture, delivered as Android delivers it. */
    public static List<String> saidFor(ReaderService service, int gestureId) {
        // The event is built with display 0 and no motion events, which is enough for the service
        // to look up the binding by gesture id.
        return saidBy(service, () -> service.onGesture(new AccessibilityGestureEvent(gestureId, 0, new ArrayList<>())));
    }

    /** Everything the service's text-to-speech engine was asked to speak, in order. */
    public static List<String> spoken() {
        // Only the newest engine instance is read, so when a test builds a second service, only
        // speech from that one is returned; before any engine exists, the result is empty.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<>() : new ArrayList<>(shadowOf(tts).getSpokenTextList());
    }
}
