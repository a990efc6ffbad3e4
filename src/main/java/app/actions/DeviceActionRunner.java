/*
 * Turns one JSON action description into a device operation and reports the outcome by speech
 * through Core.speak. runAction reads the "type", "param", "mode", "value" and "extra" fields,
 * branches on type, and hands the work to helpers: applyToggle for on/off switches built from
 * shell command lists, runShell for single commands sent through ShizukuBridge.execCommand, and
 * startActivitySafely for intents, alongside direct accessibility, audio, camera and notification
 * calls. Toasts and swipe gestures are posted to service.mainHandler, and the cross-app tasks go
 * to Interop.mainHandler, while the constructor starts its own "fsr-actions" thread and handler.
 * The torch camera id and the torchOn flag carry state between the constructor, the torch callback
 * and setTorch, and shutdown must be called to stop the thread and drop the callback.
 */
package app.actions;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.ComponentUtils;
import com.bralavan.screenreader.shizuku.ExecResult;
import com.bralavan.screenreader.shizuku.OkResult;
import com.bralavan.screenreader.shizuku.RefuseReason;
import com.bralavan.screenreader.shizuku.RefusedResult;
import com.bralavan.screenreader.shizuku.ShizukuBridge;
import com.bralavan.screenreader.ui.MainActivity;

import app.label.InstalledApp;
import app.label.Interop;
import app.label.RuleRunner;
import app.label.TaskRunner;
import app.label.UiTask;
import app.screenreader.util.AppUtils;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds one ReaderService and reports most failures by speaking a string resource rather than
 * throwing; the exceptions declared on runAction and the two IllegalStateException guards in the
 * accessibility-service branch are the ones that can reach the caller.
 */
public final class DeviceActionRunner {

    public final ReaderService service;
    /**
     * Bound to the looper of the "fsr-actions" thread started in the constructor; it is usable
     * only until shutdown quits that looper.
     */
    public final Handler handler;
    /** id of the first camera that has a flash unit, or null */
    public final String torchCameraId;
    /**
     * setTorch flips from this value when the mode is neither ON nor OFF. No line of this class
     * assigns it, so it stays false unless code that was given this runner, as torchListener was,
     * sets it.
     */
    public boolean torchOn;
    /** The torch callback registered in the constructor; shutdown unregisters it. */
    private final TorchStateListener torchListener = new TorchStateListener(this);

    /**
     * svc must be non-null; it is checked before any field is set.
     */
    public DeviceActionRunner(ReaderService svc) {
        Intrinsics.checkNotNullParameter(svc, "svc");
        this.service = svc;
        // The thread is started before its looper is read, because getLooper returns null for a
        // HandlerThread that is not yet running.
        HandlerThread ht = new HandlerThread("fsr-actions");
        ht.start();
        this.handler = new Handler(ht.getLooper());

        // Stays null when no camera reports a flash or when the camera service throws, and
        // setTorch then speaks act_failed.
        String id = null;
        try {
            CameraManager cm = svc.getSystemService(CameraManager.class);
            // Takes the first id in list order whose FLASH_INFO_AVAILABLE equals Boolean.TRUE; a
            // null characteristic counts as no flash.
            for (String camId : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(camId);
                if (Intrinsics.areEqual(
                        cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE),
                        Boolean.TRUE)) {
                    id = camId;
                    break;
                }
            }
            // Sits inside the same try as the scan, so an exception while listing cameras also
            // skips registration of the torch callback.
            cm.registerTorchCallback(torchListener, null);
        } catch (Throwable ignored) {
        }
        // Assigned once, outside the try, so the final field is set on every path, including the
        // exception path.
        this.torchCameraId = id;
    }

    /** Quits the "fsr-actions" thread and unregisters the torch callback; the service calls this as it shuts down. */
    public final void shutdown() {
        // quitSafely lets messages that are already due run before the thread ends; posts made to
        // handler after this are rejected.
        handler.getLooper().quitSafely();
        // Unregisters the same listener instance that the constructor registered.
        service.getSystemService(CameraManager.class).unregisterTorchCallback(torchListener);
    }

    /**
     * Maps the "mode" string of a UI_GLOBAL action to an AccessibilityService global action code.
     * A mode missing from this map is not rejected: runAction replaces it with code 1.
     */
    public static final Map GLOBAL_ACTIONS = MapsKt.mapOf(
        new Pair("BACK", AccessibilityService.GLOBAL_ACTION_BACK),
        new Pair("HOME", AccessibilityService.GLOBAL_ACTION_HOME),
        new Pair("RECENTS", AccessibilityService.GLOBAL_ACTION_RECENTS),
        new Pair("NOTIFICATIONS", AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
        new Pair("QUICK_SETTINGS", AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS),
        new Pair("POWER_DIALOG", AccessibilityService.GLOBAL_ACTION_POWER_DIALOG),
        new Pair("LOCK_SCREEN", AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
        new Pair("SCREENSHOT", AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT),
        new Pair("SPLIT_SCREEN", AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN)
    );
    /**
     * Maps the stream name given to adjustVolume, which is the JSON "mode" field of a SOUND_VOLUME
     * action, to an AudioManager stream; adjustVolume falls back to stream 3 for names not listed
     * here.
     */
    public static final Map STREAM_TYPES = MapsKt.mapOf(
        new Pair("MEDIA", AudioManager.STREAM_MUSIC),
        new Pair("RING", AudioManager.STREAM_RING),
        new Pair("ALARM", AudioManager.STREAM_ALARM),
        new Pair("NOTIFICATION", AudioManager.STREAM_NOTIFICATION),
        new Pair("CALL", AudioManager.STREAM_VOICE_CALL),
        new Pair("ACCESSIBILITY", AudioManager.STREAM_ACCESSIBILITY)
    );

    /**
     * Returns "enable" for true and "disable" for false. runner.getClass() throws only when runner
     * is null, and its result is discarded.
     */
    public static final String stateWord(DeviceActionRunner runner, boolean on) {
        runner.getClass();
        return on ? "enable" : "disable";
    }

    /**
     * Whether the Wi-Fi hotspot is on. WifiManager.isWifiApEnabled is hidden, so it is called by
     * name; any failure throws, which applyToggle counts as off.
     */
    public final Boolean hotspotState() throws ReflectiveOperationException {
        WifiManager wm = service.getSystemService(WifiManager.class);
        return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wm);
    }

    // Dispatches one action: "type" picks it, "param", "mode", "value" and "extra" are its arguments.
    // Unknown types speak a failure.
    public final void runAction(JSONObject js) throws IllegalAccessException, InterruptedException, IOException, InvocationTargetException {
        Unit openAppResult;
        // org.json's optString yields a string for a missing key instead of null, so type, param,
        // mode and extra are non-null here and the null check below passes for any input. An
        // unknown type falls through every case to the failure speech at the end.
        String type = js.optString("type");
        String str = js.optString("param");
        String mode = js.optString("mode");
        // -1 marks a missing value. SOUND_VIBRATE, SYS_BRIGHTNESS and adjustVolume each turn it
        // into their own default, while READER_FMD_RULE rereads the field as a long with 0 as its
        // default.
        int value = js.optInt("value", -1);
        String target = js.optString("extra");
        if (type != null) {
            // Each case checks the hash and then equals, so a string with a matching hash but
            // different text breaks out to the failure speech.
            switch (type.hashCode()) {
                case -2084655059:
                    if (type.equals("SOUND_RINGER")) {
                        Intrinsics.checkNotNull(mode);
                        // The "mode" field decides: SILENT, VIBRATE, or normal for any other word.
                        setRingerMode(mode);
                        return;
                    }
                    break;
                case -1965910230:
                    if (type.equals("CUSTOM_INTENT")) {
                        try {
                            // A malformed param throws from parseUri and is spoken once as
                            // act_failed in the lines below; launch failures are already spoken
                            // inside startActivitySafely.
                            Intent intent = Intent.parseUri(str, 1);
                            Intrinsics.checkNotNullExpressionValue(intent, "parseUri(...)");
                            startActivitySafely(intent);
                            return;
                        } catch (Throwable unused) {
                        }
                        Core.speak(getString(R.string.act_failed), false, false);
                        return;
                    }
                    break;
                case -1964643222:
                    if (type.equals("SOUND_VOLUME")) {
                        // Note the argument order: the JSON "mode" field is passed as the stream
                        // name and "extra" as the adjustment (UP, DOWN, MUTE or a level), and
                        // value is used only for the level.
                        Intrinsics.checkNotNull(mode);
                        Intrinsics.checkNotNull(target);
                        adjustVolume(mode, target, value);
                        return;
                    }
                    break;
                case -1767185851:
                    if (type.equals("SHOW_TOAST")) {
                        // Posted to the service's main handler with the raw param text;
                        // MessageTask receives this runner and the kind 1.
                        service.mainHandler.post(new MessageTask(this, str, 1));
                        return;
                    }
                    break;
                case -1741345499:
                    if (type.equals("FMD_LIVE_TOGGLE")) {
                        Handler handler = Interop.mainHandler;
                        RunnerCallback callback = new RunnerCallback(this, 9);
                        ReaderService svc = this.service;
                        Intrinsics.checkNotNullParameter(svc, "c");
                        PackageInfo fmd = null;
                        try {
                            fmd = svc.getPackageManager().getPackageInfo("com.gesturecommander.app", 0);
                        } catch (Exception unused2) {
                        }
                        // If the package is not installed or the lookup throws, the callback
                        // receives -1 and nothing is posted.
                        if (fmd == null) {
                            callback.invoke(-1, null);
                            return;
                        }
                        // getLongVersionCode exists from API 28; older releases read the int
                        // versionCode, widened to long.
                        long verCode = Build.VERSION.SDK_INT >= 28 ? fmd.getLongVersionCode() : fmd.versionCode;
                        // Two conditions must both hold: a version code of at least 117 and a
                        // checkPermission result of 0 for the link permission. Version 116 with
                        // the permission, or 117 without it, both end in callback -2.
                        if (verCode >= 117 && svc.getPackageManager().checkPermission("com.bralavan.permission.LINK", "com.gesturecommander.app") == 0) {
                            // One BooleanRef is shared by the posted UiTask and its TaskRunner,
                            // and both are given the same callback.
                            BooleanRef cancelFlag = new BooleanRef();
                            Interop.mainHandler.post(new UiTask(svc, new TaskRunner(cancelFlag, callback, 0), cancelFlag, callback, 0));
                            return;
                        } else {
                            callback.invoke(-2, null);
                            return;
                        }
                    }
                    break;
                case -1733262391:
                    if (type.equals("NET_NFC")) {
                        Intrinsics.checkNotNull(mode);
                        // Each toggle case passes a state reader and a command-list builder that
                        // differ only in the integer given to RunnerCallback. The pairs 5/6 for
                        // NFC, 2/3 for airplane, 0/1 for mobile data, 10/11 for Wi-Fi and 12/13
                        // for Bluetooth must stay matched with their labels.
                        applyToggle(
                            mode,
                            R.string.a_net_nfc,
                            new RunnerCallback(this, 5),
                            new RunnerCallback(this, 6)
                        );
                        return;
                    }
                    break;
                case -1658244879:
                    if (type.equals("TOGGLE_FLASHLIGHT")) {
                        Intrinsics.checkNotNull(mode);
                        setTorch(mode);
                        return;
                    }
                    break;
                case -1525885059:
                    if (type.equals("SYS_LOCK")) {
                        // The accessibility global action is tried first, and the shell key event
                        // runs only when it returns false, so the lock works without the elevated
                        // shell whenever the service action succeeds.
                        if (!service.performGlobalAction(8)) {
                            runShell("input keyevent 223", false);
                            return;
                        }
                        return;
                    }
                    break;
                case -1383174188:
                    if (type.equals("NET_AIRPLANE")) {
                        Intrinsics.checkNotNull(mode);
                        applyToggle(
                            mode,
                            R.string.a_net_airplane,
                            new RunnerCallback(this, 2),
                            new RunnerCallback(this, 3)
                        );
                        return;
                    }
                    break;
                case -1019061144:
                    if (type.equals("SYS_DND")) {
                        Intrinsics.checkNotNull(mode);
                        // DND reads its state through RunnerCallback 7 but takes its commands from
                        // the shared ServiceProvider.dndSetter.
                        applyToggle(
                            mode,
                            R.string.a_sys_dnd,
                            new RunnerCallback(this, 7),
                            ServiceProvider.dndSetter
                        );
                        return;
                    }
                    break;
                case -955508225:
                    if (type.equals("SOUND_VIBRATE")) {
                        // A missing or non-positive value, such as the default -1, becomes 300;
                        // any positive value passes through unchanged.
                        service.vibrate(value <= 0 ? 300 : value);
                        return;
                    }
                    break;
                case -886338361:
                    if (type.equals("UI_INTERACTION")) {
                        Intrinsics.checkNotNull(str);
                        // z selects a long click. Both the clickability test used while climbing
                        // and the action code performed at the end follow it.
                        boolean z = Intrinsics.areEqual(mode, "LONG_CLICK");
                        service.getClass();
                        // Reading the root can throw while windows change. That case and a null
                        // root both speak act_failed before any search is made.
                        AccessibilityNodeInfo root = null;
                        try {
                            root = this.service.getRootInActiveWindow();
                        } catch (Throwable unused3) {
                        }
                        if (root == null) {
                            Core.speak(getString(R.string.act_failed), false, false);
                            return;
                        }
                        AccessibilityNodeInfo nodeInfo = null;
                        try {
                            // Only the first node returned by findAccessibilityNodeInfosByText is
                            // used. If the search throws, nodeInfo stays null and the branch ends
                            // in act_not_found.
                            List<AccessibilityNodeInfo> found = root.findAccessibilityNodeInfosByText(str);
                            Intrinsics.checkNotNullExpressionValue(found, "findAccessibilityNodeInfosByText(...)");
                            nodeInfo = (AccessibilityNodeInfo) CollectionsKt.firstOrNull(found);
                        } catch (Throwable unused4) {
                        }
                        int climb = 0;
                        while (true) {
                            // Climbs to the parent while the node lacks the needed clickability,
                            // for at most six steps. For example, a text label inside a clickable
                            // row two levels up is reached with climb = 2. A null parent also ends
                            // the climb.
                            if (nodeInfo != null && (!z ? !nodeInfo.isClickable() : !nodeInfo.isLongClickable()) && climb < 6) {
                                nodeInfo = nodeInfo.getParent();
                                climb++;
                            } else {
                                // After six climbs the action is still attempted on whatever node
                                // was reached. act_not_found, naming the search text, is spoken
                                // when no node is left or performAction returns false.
                                if (!(nodeInfo != null ? nodeInfo.performAction(z ? 32 : 16) : false)) {
                                    Core.speak(getString(R.string.act_not_found, str), false, false);
                                    return;
                                }
                                return;
                            }
                        }
                    }
                    break;
                case -673374516:
                    if (type.equals("NOTIF_SHOW")) {
                        Intrinsics.checkNotNull(str);
                        Intrinsics.checkNotNull(target);
                        try {
                            NotificationManager nm = service.getSystemService(NotificationManager.class);
                            // From API 33 on, notifications that are turned off for the app are
                            // reported by speech instead of being posted unseen.
                            if (Build.VERSION.SDK_INT >= 33 && !nm.areNotificationsEnabled()) {
                                Core.speak(getString(R.string.act_notif_perm), false, false);
                                return;
                            }
                            // The channel is created on every call with the same id; creating an
                            // existing id does not add a second channel.
                            nm.createNotificationChannel(new NotificationChannel("fsr_actions", getString(R.string.notif_channel), 3));
                            // A blank "extra" falls back to the app name as the title, param
                            // becomes the body text, and auto-cancel removes the notification when
                            // it is tapped.
                            Notification build = new Notification.Builder(service, "fsr_actions")
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(StringsKt.isBlank(target) ? getString(R.string.app_name) : target)
                                .setContentText(str)
                                .setAutoCancel(true)
                                .build();
                            Intrinsics.checkNotNullExpressionValue(build, "build(...)");
                            // Because the notification id is fixed, each NOTIF_SHOW replaces the
                            // previous one instead of stacking.
                            nm.notify(8, build);
                            return;
                        } catch (Throwable unused5) {
                            Core.speak(getString(R.string.act_failed), false, false);
                            return;
                        }
                    }
                    break;
                case -582612232:
                    if (type.equals("DIAL_NUMBER")) {
                        // Uri.encode escapes the whole param, so characters such as '#' or spaces
                        // stay part of the number instead of breaking the tel: URI. ACTION_DIAL
                        // only shows the number; it does not place the call.
                        startActivitySafely(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + Uri.encode(str))));
                        return;
                    }
                    break;
                case -368835016:
                    if (type.equals("SYS_SCREENSHOT")) {
                        // Unlike SYS_LOCK, there is no shell fallback here; a false result is
                        // spoken as act_failed.
                        if (!service.performGlobalAction(9)) {
                            Core.speak(getString(R.string.act_failed), false, false);
                            return;
                        }
                        return;
                    }
                    break;
                case -368471090:
                    if (type.equals("SYS_SCREEN_OFF")) {
                        // SYS_SCREEN_OFF, CALL_ANSWER, CALL_REJECT and CALL_END each send a single
                        // key event through runShell with output speech off. CALL_REJECT and
                        // CALL_END send the same key.
                        runShell("input keyevent 223", false);
                        return;
                    }
                    break;
                case -294127425:
                    if (type.equals("CALL_ANSWER")) {
                        runShell("input keyevent 5", false);
                        return;
                    }
                    break;
                case -121509416:
                    if (type.equals("YT_PLAY")) {
                        Intrinsics.checkNotNull(str);
                        Intrinsics.checkNotNullParameter(service, "svc");
                        // Splits param at the first '|' only; "song | artist" gives "song" and
                        // "artist". The trimmed, non-empty pieces are joined with one space, so
                        // the query becomes "song artist", while "|artist" becomes just "artist".
                        List parts = StringsKt.split(str, new char[]{'|'}, false, 2);
                        String head = StringsKt.trim((String) parts.get(0)).toString();
                        String tail = (String) CollectionsKt.getOrNull(parts, 1);
                        String tailText = tail != null ? StringsKt.trim(tail).toString() : "";
                        Iterable pieces = ArraysKt.asList(new String[]{head, tailText});
                        Collection destination = new ArrayList();
                        for (Object item : pieces) {
                            String it = (String) item;
                            if (it.length() > 0) {
                                destination.add(item);
                            }
                        }
                        String query = CollectionsKt.joinToString(destination, " ", "", "", -1, "...", null);
                        // A launch intent for the app package is taken as proof that the app is
                        // installed. Without one, the web-search branch at the bottom runs
                        // instead.
                        if (service.getPackageManager().getLaunchIntentForPackage("com.google.android.youtube") != null) {
                            // The search intent is pinned to the app package and carries the query
                            // extra; startActivitySafely adds its own flag on top.
                            Intent searchIntent = new Intent("android.intent.action.SEARCH").setPackage("com.google.android.youtube").putExtra("query", query).addFlags(67108864);
                            Intrinsics.checkNotNullExpressionValue(searchIntent, "addFlags(...)");
                            startActivitySafely(searchIntent);
                            // A blank query still opens the search, but nothing is picked, and the
                            // user is asked to type instead.
                            if (!StringsKt.isBlank(query)) {
                                // give the search time to render, then poll for the topmost result
                                // and click it once it has been seen on two polls in a row
                                Thread.sleep(1200L);
                                // The polling budget is 12000 ms measured from this point, after
                                // the fixed 1200 ms wait, so one attempt can last a little over 13
                                // s plus the final sleep.
                                long t0 = SystemClock.elapsedRealtime();
                                boolean firstPolled = false;
                                // Each pass rebuilds the list of window roots and skips windows
                                // that have no root.
                                while (SystemClock.elapsedRealtime() - t0 < 12000) {
                                    List searchList = EmptyList.INSTANCE;
                                    try {
                                        List windows = service.getWindows();
                                        Intrinsics.checkNotNullExpressionValue(windows, "getWindows(...)");
                                        Collection dest = new ArrayList();
                                        for (Object o : windows) {
                                            AccessibilityNodeInfo root = ((AccessibilityWindowInfo) o).getRoot();
                                            if (root != null) {
                                                dest.add(root);
                                            }
                                        }
                                        searchList = (List) dest;
                                    } catch (Exception unused6) {
                                    }
                                    // When getWindows throws or yields no roots, the active
                                    // window's root is the fallback. If that is null too, the pass
                                    // finds nothing and sleeps 400 ms.
                                    if (searchList.isEmpty()) {
                                        AccessibilityNodeInfo rootInActiveWindow = service.getRootInActiveWindow();
                                        searchList = rootInActiveWindow != null ? AppUtils.listOf(rootInActiveWindow) : EmptyList.INSTANCE;
                                    }
                                    // Only the first root whose package name equals the app
                                    // package is searched; roots from other packages are ignored.
                                    AccessibilityNodeInfo ytRoot = null;
                                    Iterator it2 = searchList.iterator();
                                    while (it2.hasNext()) {
                                        Object next = it2.next();
                                        CharSequence packageName = ((AccessibilityNodeInfo) next).getPackageName();
                                        if (Intrinsics.areEqual(packageName != null ? packageName.toString() : null, "com.google.android.youtube")) {
                                            ytRoot = (AccessibilityNodeInfo) next;
                                            break;
                                        }
                                    }
                                    AccessibilityNodeInfo firstResult = null;
                                    if (ytRoot != null) {
                                        ArrayList<Pair> candidates = new ArrayList();
                                        // collectTimeClickables fills candidates with pairs of an
                                        // int and a node. The loop below keeps the pair with the
                                        // smallest int, and the earliest pair wins a tie: firsts
                                        // of 540, 220, 220 pick the second pair.
                                        AppUtils.collectTimeClickables(service, new Rect(), candidates, ytRoot, 0);
                                        Pair best = null;
                                        Iterator<Pair> i2 = candidates.iterator();
                                        if (i2.hasNext()) {
                                            best = i2.next();
                                            if (i2.hasNext()) {
                                                int bestTop = ((Number) best.getFirst()).intValue();
                                                do {
                                                    Pair next2 = i2.next();
                                                    int top = ((Number) next2.getFirst()).intValue();
                                                    if (bestTop > top) {
                                                        bestTop = top;
                                                        best = next2;
                                                    }
                                                } while (i2.hasNext());
                                            }
                                        }
                                        firstResult = best != null ? (AccessibilityNodeInfo) best.getSecond() : null;
                                    }
                                    if (firstResult != null) {
                                        // A result is clicked only on a pass after one where some
                                        // result was already found. firstPolled is not cleared by
                                        // a pass that finds nothing, so the two sightings need not
                                        // come on adjacent passes.
                                        if (firstPolled) {
                                            // The spoken title prefers the content description,
                                            // then the text, then "".
                                            CharSequence cd = firstResult.getContentDescription();
                                            if (cd == null) {
                                                cd = firstResult.getText();
                                            }
                                            if (cd == null) {
                                                cd = "";
                                            }
                                            String videoTitle = cd.toString();
                                            // A failed click speaks yt_not_found with the query
                                            // and still ends the attempt; no further pass follows.
                                            if (firstResult.performAction(16)) {
                                                Intrinsics.checkNotNullParameter(videoTitle, "<this>");
                                                // Keeps only the part before the first " - ", so
                                                // "Song title - 3 minutes" becomes "Song title". At
                                                // most 80 characters are then kept, and a blank
                                                // result falls back to the query.
                                                int sep = StringsKt.indexOf(videoTitle, " - ", 0, false);
                                                if (sep != -1) {
                                                    videoTitle = videoTitle.substring(0, sep);
                                                    Intrinsics.checkNotNullExpressionValue(videoTitle, "substring(...)");
                                                }
                                                String cleanTitle = !StringsKt.isBlank(StringsKt.take(videoTitle, 80)) ? StringsKt.take(videoTitle, 80) : null;
                                                String string = service.getString(R.string.yt_playing, cleanTitle == null ? query : cleanTitle);
                                                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                                                Core.speak(string, false, false);
                                            } else {
                                                String string2 = service.getString(R.string.yt_not_found, query);
                                                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                                                Core.speak(string2, false, false);
                                            }
                                            return;
                                        }
                                        // The pass after the first sighting comes 500 ms later,
                                        // while passes that find nothing wait 400 ms.
                                        firstPolled = true;
                                        Thread.sleep(500L);
                                    } else {
                                        Thread.sleep(400L);
                                    }
                                }
                                // The time budget ran out without a click. str is reused to carry
                                // the message spoken below.
                                String string3 = service.getString(R.string.yt_not_found, query);
                                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                                str = string3;
                            } else {
                                String string4 = service.getString(R.string.yt_type);
                                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                                str = string4;
                            }
                        } else {
                            // URLEncoder form-encodes the query, so "song artist" becomes
                            // "song+artist". This branch speaks yt_web whether or not the browser
                            // started.
                            Intent webIntent = new Intent(
                                "android.intent.action.VIEW",
                                Uri.parse("https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8"))
                            );
                            startActivitySafely(webIntent);
                            String string5 = service.getString(R.string.yt_web, query);
                            Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
                            str = string5;
                        }
                        // A single speech covers the three outcomes that reach this point:
                        // timeout, blank query and the web fallback.
                        Core.speak(str, false, false);
                        return;
                    }
                    break;
                case -119891026:
                    if (type.equals("UI_GLOBAL")) {
                        Integer code = (Integer) GLOBAL_ACTIONS.get(mode);
                        // An unmapped mode is run as code 1 rather than refused; only a false
                        // return from performGlobalAction is reported.
                        if (!service.performGlobalAction(code != null ? code.intValue() : 1)) {
                            Core.speak(getString(R.string.act_failed), false, false);
                            return;
                        }
                        return;
                    }
                    break;
                case -51538434:
                    if (type.equals("SYS_SHELL")) {
                        Intrinsics.checkNotNull(str);
                        // The param is passed unchanged, and runShell is asked to speak up to 600
                        // characters of any non-blank output.
                        runShell(str, true);
                        return;
                    }
                    break;
                case 169302908:
                    if (type.equals("SYS_BLUETOOTH")) {
                        Intrinsics.checkNotNull(mode);
                        applyToggle(
                            mode,
                            R.string.a_sys_bluetooth,
                            new RunnerCallback(this, 12),
                            new RunnerCallback(this, 13)
                        );
                        return;
                    }
                    break;
                case 183970976:
                    if (type.equals("CALL_REJECT")) {
                        runShell("input keyevent 6", false);
                        return;
                    }
                    break;
                case 191280789:
                    if (type.equals("SYS_MOBILE_DATA")) {
                        Intrinsics.checkNotNull(mode);
                        applyToggle(
                            mode,
                            R.string.a_sys_mobile_data,
                            new RunnerCallback(this, 0),
                            new RunnerCallback(this, 1)
                        );
                        return;
                    }
                    break;
                case 208933888:
                    if (type.equals("SYS_A11Y_SERVICE")) {
                        Intrinsics.checkNotNull(str);
                        Intrinsics.checkNotNull(mode);
                        // A blank component is refused before any shell call is made.
                        if (StringsKt.isBlank(str)) {
                            Core.speak(getString(R.string.act_failed), false, false);
                            return;
                        }
                        // The label is looked up first so that the final on/off speech can name
                        // the service.
                        String svcLabel = AppUtils.findServiceLabel(service, str);
                        Handler handler2 = ShizukuBridge.mainHandler;
                        ReaderService svc2 = service;
                        // Reads the colon-separated list through ShizukuBridge. A null result
                        // means no answer; checkAvailability then supplies the resource id of the
                        // reason, or shz_no_response when it returns null.
                        ExecResult readRes = ShizukuBridge.execCommand(svc2, "settings get secure enabled_accessibility_services");
                        if (readRes == null) {
                            Integer avail = ShizukuBridge.checkAvailability(svc2);
                            Core.speak(getString(avail != null ? avail.intValue() : R.string.shz_no_response), false, false);
                            return;
                        }
                        if (readRes.exitCode != 0) {
                            Core.speak(getString(R.string.act_failed), false, false);
                            return;
                        }
                        // The reader's own component, used to refuse disabling itself and to check
                        // that it survives the edit.
                        String ourFlat = new ComponentName(svc2, ReaderService.class).flattenToString();
                        Intrinsics.checkNotNullExpressionValue(ourFlat, "flattenToString(...)");
                        // ON and OFF fix the wanted state. Any other mode leaves wantSet null, so
                        // the current presence is flipped.
                        Boolean wantSet = mode.equals("ON") ? Boolean.TRUE : (mode.equals("OFF") ? Boolean.FALSE : null);
                        String raw = readRes.output;
                        Intrinsics.checkNotNullParameter(raw, "raw");
                        List<String> current = ComponentUtils.parseComponents(raw);
                        Object decision;
                        // A list that cannot be parsed is refused, keeping at most its first 200
                        // characters as detail; nothing is written.
                        if (current == null) {
                            String sanitized = StringsKt.take(raw, 200);
                            decision = new RefusedResult(RefuseReason.BAD_LIST, sanitized);
                        } else {
                            Pattern pattern = ComponentUtils.COMPONENT_PATTERN;
                            pattern.getClass();
                            // The whole param must match COMPONENT_PATTERN; otherwise it is
                            // refused as BAD_COMPONENT and spoken as act_failed.
                            if (!pattern.matcher(str).matches()) {
                                decision = new RefusedResult(RefuseReason.BAD_COMPONENT, str);
                            } else {
                                boolean present = ComponentUtils.containsComponent(current, str);
                                boolean want = wantSet != null ? wantSet.booleanValue() : !present;
                                // Turning off a component that normalizes to the reader's own is
                                // refused as PROTECTED and spoken as a11y_own_protected; turning
                                // it on is allowed.
                                if (!want && Intrinsics.areEqual(
                                    ComponentUtils.normalizeComponent(str),
                                    ComponentUtils.normalizeComponent(ourFlat))) {
                                    decision = new RefusedResult(RefuseReason.PROTECTED, str);
                                } else {
                                    List<String> updated;
                                    // Enabling appends the raw param, and disabling removes every
                                    // entry whose normalized form equals the param's; any other
                                    // case keeps the list. Example: current ["a/.X", "b/.Y"],
                                    // param "b/.Y", mode OFF gives present true, want false and
                                    // updated ["a/.X"].
                                    if (want && !present) {
                                        updated = CollectionsKt.plus(current, str);
                                    } else if (!want && present) {
                                        Collection dest2 = new ArrayList();
                                        for (Object it3 : current) {
                                            String existing = (String) it3;
                                            if (!Intrinsics.areEqual(
                                                ComponentUtils.normalizeComponent(existing),
                                                ComponentUtils.normalizeComponent(str))) {
                                                dest2.add(it3);
                                            }
                                        }
                                        updated = (List) dest2;
                                    } else {
                                        updated = current;
                                    }
                                    // norm collects the entries that normalize to the param, which
                                    // are the only entries a disable is allowed to drop.
                                    List<String> norm = new ArrayList();
                                    Iterator i3 = current.iterator();
                                    while (i3.hasNext()) {
                                        Object item2 = i3.next();
                                        String existing2 = (String) item2;
                                        if (Intrinsics.areEqual(
                                            ComponentUtils.normalizeComponent(existing2),
                                            ComponentUtils.normalizeComponent(str))) {
                                            norm.add((String) item2);
                                        }
                                    }
                                    // First guard: every old entry must be in updated or in norm,
                                    // otherwise an IllegalStateException is thrown before anything
                                    // is written.
                                    if (!current.isEmpty()) {
                                        for (String entry : current) {
                                            if (!updated.contains(entry) && !norm.contains(entry)) {
                                                throw new IllegalStateException("lost an entry".toString());
                                            }
                                        }
                                    }
                                    // Second guard: if the reader was in the old list, it must
                                    // still be in updated.
                                    if (ComponentUtils.containsComponent(current, ourFlat) && !ComponentUtils.containsComponent(updated, ourFlat)) {
                                        throw new IllegalStateException("lost our own service".toString());
                                    }
                                    // newValue joins updated with ':'. changed compares the lists
                                    // by content, so a component that is already present with mode
                                    // ON gives changed false and no write.
                                    decision = new OkResult(CollectionsKt.joinToString(updated, ":", "", "", -1, "...", null), !updated.equals(current), want);
                                }
                            }
                        }
                        if (decision instanceof RefusedResult) {
                            Core.speak(((RefusedResult) decision).reason == RefuseReason.PROTECTED ? getString(R.string.a11y_own_protected) : getString(R.string.act_failed), false, false);
                            return;
                        }
                        if (decision instanceof OkResult) {
                            boolean changed = ((OkResult) decision).changed;
                            boolean after = ((OkResult) decision).enabledAfter;
                            // An unchanged list skips every shell call and goes straight to the
                            // state speech.
                            if (changed) {
                                Handler handler3 = ShizukuBridge.mainHandler;
                                ReaderService svc3 = service;
                                String nv = ((OkResult) decision).newValue;
                                StringBuilder sb = new StringBuilder("settings ");
                                // An empty new value deletes the setting instead of writing an
                                // empty string; otherwise the value is shell-quoted as a single
                                // argument.
                                sb.append(nv.length() == 0 ? "delete secure enabled_accessibility_services" : "put secure enabled_accessibility_services " + ShizukuBridge.shellQuote(nv));
                                ExecResult writeRes = ShizukuBridge.execCommand(svc3, sb.toString());
                                if (writeRes == null || writeRes.exitCode != 0) {
                                    Core.speak(getString(R.string.act_failed), false, false);
                                    return;
                                }
                                // When enabling, the master accessibility setting is also put to
                                // 1, and the result of that command is not checked.
                                if (after) {
                                    ShizukuBridge.execCommand(service, "settings put secure accessibility_enabled 1");
                                }
                                ReaderService readerService = service;
                                // Verification rereads the list. A null or unparsable reread is
                                // not counted as failure; only a parsed list whose presence
                                // differs from the wanted state speaks act_failed.
                                ExecResult verifyRead = ShizukuBridge.execCommand(readerService, "settings get secure enabled_accessibility_services");
                                List<String> verifyList = (verifyRead != null && verifyRead.output != null)
                                    ? ComponentUtils.parseComponents(verifyRead.output) : null;
                                if (verifyList != null && ComponentUtils.containsComponent(verifyList, str) != after) {
                                    Core.speak(getString(R.string.act_failed), false, false);
                                    return;
                                }
                            }
                            // Speaks on or off with the label found earlier, whether or not a
                            // write was needed.
                            Core.speak(getString(after ? R.string.act_state_on : R.string.act_state_off, svcLabel), false, false);
                            return;
                        }
                        return;
                    }
                    break;
                case 211927496:
                    if (type.equals("SYS_FORCE_STOP")) {
                        Intrinsics.checkNotNull(str);
                        // A blank package is ignored without speech; otherwise the name is
                        // shell-quoted into the force-stop command.
                        if (!StringsKt.isBlank(str)) {
                            Handler handler4 = ShizukuBridge.mainHandler;
                            runShell("am force-stop " + ShizukuBridge.shellQuote(str), false);
                            return;
                        }
                        return;
                    }
                    break;
                case 279254668:
                    if (type.equals("OPEN_APP")) {
                        // getLaunchIntentForPackage returns null both for packages with no
                        // launcher activity and for packages that are not installed, and both
                        // cases are spoken as act_app_missing.
                        Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(str);
                        if (launchIntent != null) {
                            startActivitySafely(launchIntent);
                            openAppResult = Unit.INSTANCE;
                        } else {
                            openAppResult = null;
                        }
                        if (openAppResult == null) {
                            Core.speak(getString(R.string.act_app_missing), false, false);
                            return;
                        }
                        return;
                    }
                    break;
                case 611274586:
                    if (type.equals("CALL_END")) {
                        runShell("input keyevent 6", false);
                        return;
                    }
                    break;
                case 695774499:
                    if (type.equals("SYS_BRIGHTNESS")) {
                        // AUTO_ON and AUTO_OFF only switch the brightness mode. Any other mode
                        // switches to manual and also sets a level.
                        if (Intrinsics.areEqual(mode, "AUTO_ON")) {
                            runShell("settings put system screen_brightness_mode 1", false);
                            return;
                        } else if (Intrinsics.areEqual(mode, "AUTO_OFF")) {
                            runShell("settings put system screen_brightness_mode 0", false);
                            return;
                        } else {
                            // value goes through AppUtils.coerceIn(value, 0, 100) and is scaled to
                            // 0..255 with integer division; a value of 40 that those bounds leave
                            // unchanged gives 40*255/100 = 102. Both settings go into one shell
                            // command separated by ';'.
                            runShell("settings put system screen_brightness_mode 0; settings put system screen_brightness " + AppUtils.coerceIn(value, 0, 100) * 255 / 100, false);
                            return;
                        }
                    }
                    break;
                case 977368495:
                    if (type.equals("UI_SWIPE")) {
                        Intrinsics.checkNotNull(mode);
                        DisplayMetrics dm = service.getResources().getDisplayMetrics();
                        float w = dm.widthPixels;
                        float h = dm.heightPixels;
                        Path path = new Path();
                        // DOWN, LEFT and UP are spelled out, and any other mode, including "",
                        // swipes left to right. Points are fractions of the screen: on a 1080x2400
                        // screen, UP runs from y 1800 to y 600 at x 540.
                        switch (mode) {
                            case "DOWN":
                                path.moveTo(w / 2.0f, 0.25f * h);
                                path.lineTo(w / 2.0f, 0.75f * h);
                                break;
                            case "LEFT":
                                path.moveTo(0.8f * w, h / 2.0f);
                                path.lineTo(0.2f * w, h / 2.0f);
                                break;
                            case "UP":
                                path.moveTo(w / 2.0f, 0.75f * h);
                                path.lineTo(w / 2.0f, 0.25f * h);
                                break;
                            default:
                                path.moveTo(0.2f * w, h / 2.0f);
                                path.lineTo(0.8f * w, h / 2.0f);
                                break;
                        }
                        // The path is handed to a TaskRunner of kind 3 on the service's main
                        // handler, and runAction returns before the gesture runs.
                        service.mainHandler.post(new TaskRunner(this, path, 3));
                        return;
                    }
                    break;
                case 1053038365:
                    if (type.equals("SYS_HOTSPOT")) {
                        Intrinsics.checkNotNull(mode);
                        // Hotspot commands come from an ActionTask built from the param and extra
                        // fields, not from a RunnerCallback.
                        applyToggle(
                            mode,
                            R.string.a_sys_hotspot,
                            new RunnerCallback(this, 8),
                            new ActionTask(str, target, 0)
                        );
                        return;
                    }
                    break;
                case 1194881079:
                    if (type.equals("NET_LOCATION")) {
                        Intrinsics.checkNotNull(mode);
                        // Location uses RunnerCallback 4 for its state and the shared
                        // ServiceProvider.locationSetter for its commands.
                        applyToggle(
                            mode,
                            R.string.a_net_location,
                            new RunnerCallback(this, 4),
                            ServiceProvider.locationSetter
                        );
                        return;
                    }
                    break;
                case 1468620005:
                    if (type.equals("STALL_LOG_SHARE")) {
                        ReaderService svc4 = service;
                        // A false result from shareLog is spoken as stall_empty; a true result
                        // speaks nothing here.
                        if (!Diagnostics.shareLog(svc4, Diagnostics.buildDeviceInfo(svc4))) {
                            Core.speak(getString(R.string.stall_empty), false, false);
                            return;
                        }
                        return;
                    }
                    break;
                case 1939375774:
                    if (type.equals("SYS_SETTING")) {
                        Intrinsics.checkNotNull(str);
                        // The param is trimmed and then split only at its first run of whitespace.
                        String trimmed2 = StringsKt.trim(str).toString();
                        Pattern pattern2 = Pattern.compile("\\s+");
                        Intrinsics.checkNotNullExpressionValue(pattern2, "compile(...)");
                        Intrinsics.checkNotNullParameter(trimmed2, "input");
                        StringsKt.requireNonNegativeLimit(2);
                        // split into at most two parts: namespace and key
                        Matcher matcher = pattern2.matcher(trimmed2);
                        List parts2;
                        // The loop stops once one piece is stored, so "secure  my key" yields
                        // "secure" and "my key". A single word with no whitespace gives a
                        // one-element list and ends in act_failed.
                        if (matcher.find()) {
                            List matches = new ArrayList(2);
                            int lastStart2 = 0;
                            do {
                                matches.add(trimmed2.subSequence(lastStart2, matcher.start()).toString());
                                lastStart2 = matcher.end();
                            } while (matches.size() != 1 && matcher.find());
                            matches.add(trimmed2.subSequence(lastStart2, trimmed2.length()).toString());
                            parts2 = matches;
                        } else {
                            parts2 = AppUtils.listOf(trimmed2.toString());
                        }
                        // Both conditions are required: exactly two parts, and a namespace of
                        // system, secure or global. Anything else, such as "System foo" with a
                        // capital letter, is refused.
                        if (parts2.size() == 2) {
                            String[] allowedNamespaces = {"system", "secure", "global"};
                            Set allowed = new LinkedHashSet(MapsKt.mapCapacity(3));
                            for (int j = 0; j < 3; j++) {
                                allowed.add(allowedNamespaces[j]);
                            }
                            if (allowed.contains(parts2.get(0))) {
                                Intrinsics.checkNotNull(target);
                                String key = ShizukuBridge.shellQuote((String) parts2.get(1));
                                // An empty "extra" deletes the key; otherwise extra becomes the
                                // new value. The key and the value are shell-quoted, while the
                                // namespace is not quoted and can only be one of the three words
                                // checked above.
                                String cmd = target.length() == 0 ? "settings delete " + parts2.get(0) + " " + key : "settings put " + parts2.get(0) + " " + key + " " + ShizukuBridge.shellQuote(target);
                                runShell(cmd, false);
                                return;
                            }
                        }
                        Core.speak(getString(R.string.act_failed), false, false);
                        return;
                    }
                    break;
                case 1951431066:
                    if (type.equals("READER_FMD_RULE")) {
                        Handler handler5 = Interop.mainHandler;
                        Intrinsics.checkNotNull(mode);
                        // This branch reads value as a long with 0 as its default, not the int -1
                        // used by the other branches.
                        long target2 = js.optLong("value", 0L);
                        Intrinsics.checkNotNull(str);
                        ActionTask action = new ActionTask(this, str);
                        ReaderService svc5 = service;
                        Intrinsics.checkNotNullParameter(svc5, "c");
                        String targetPkg = mode;
                        // A blank mode takes the package of the first app returned by
                        // Interop.listInteropApps. If there is none, action is invoked with 3 and
                        // nothing is posted.
                        if (StringsKt.isBlank(targetPkg)) {
                            InstalledApp firstApp = (InstalledApp) CollectionsKt.firstOrNull(Interop.listInteropApps(svc5));
                            targetPkg = firstApp != null ? firstApp.pkg : null;
                        }
                        if (targetPkg == null) {
                            action.invoke(3);
                            return;
                        }
                        // As in FMD_LIVE_TOGGLE, one BooleanRef is shared by the posted RuleRunner
                        // and its TaskRunner, and action receives the result.
                        BooleanRef cancelFlag2 = new BooleanRef();
                        Interop.mainHandler.post(new RuleRunner(
                            targetPkg, target2, str, svc5,
                            new TaskRunner(cancelFlag2, action, 1),
                            cancelFlag2, action));
                        return;
                    }
                    break;
                case 2019049468:
                    if (type.equals("READER_OPEN_SETTINGS")) {
                        // Opens the reader's own MainActivity through the same launcher, which
                        // adds a flag and speaks any failure.
                        startActivitySafely(new Intent(service, MainActivity.class));
                        return;
                    }
                    break;
                case 2103711895:
                    if (type.equals("NET_WIFI")) {
                        Intrinsics.checkNotNull(mode);
                        applyToggle(
                            mode,
                            R.string.a_net_wifi,
                            new RunnerCallback(this, 10),
                            new RunnerCallback(this, 11)
                        );
                        return;
                    }
                    break;
            }
        }
        // Reached for any type that no case matched, including the empty type of a missing field.
        Core.speak(getString(R.string.act_failed), false, false);
    }

    /** sets the ringer mode, falling back to the shell command if the call is refused */
    public final void setRingerMode(String mode) throws InterruptedException {
        AudioManager am = service.getSystemService(AudioManager.class);
        // SILENT maps to 0, VIBRATE to 1, and any other word, including a misspelling, to 2.
        int target = mode.equals("SILENT") ? 0 : mode.equals("VIBRATE") ? 1 : 2;
        try {
            am.setRingerMode(target);
        } catch (Throwable t) {
            // The fallback rebuilds the command word from the number, so an unknown mode also
            // becomes NORMAL here.
            String name = target != 0 ? target != 1 ? "NORMAL" : "VIBRATE" : "SILENT";
            runShell("cmd audio set-ringer-mode " + name, false);
        }
    }

    public final String getString(int resId, Object... args) {
        // Copies the varargs into a new array before formatting; with no args, the resource string
        // is returned as is.
        Object[] objArrCopyOf = Arrays.copyOf(args, args.length);
        String string = this.service.getString(resId, objArrCopyOf);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    /** runs a command through the elevated shell; speaks why if the shell is unavailable,
     * and the shortened output when asked to */
    public final void runShell(String cmd, boolean speak) throws InterruptedException {
        Handler handler = ShizukuBridge.mainHandler;
        ReaderService svc = this.service;
        ExecResult res = ShizukuBridge.execCommand(svc, cmd);
        // A null result means ShizukuBridge got no answer. checkAvailability gives the resource id
        // of the reason, or null, which selects the generic shz_no_response.
        if (res == null) {
            Integer avail = ShizukuBridge.checkAvailability(svc);
            Core.speak(getString(avail != null ? avail.intValue() : R.string.shz_no_response), false, false);
        } else if (res.exitCode != 0) {
            Core.speak(getString(R.string.act_failed), false, false);
        } else if (speak && !StringsKt.isBlank(res.output)) {
            Core.speak(StringsKt.take(res.output, 600), false, false);
        }
    }

    public final void startActivitySafely(Intent intent) {
        try {
            // addFlags changes the passed intent itself and returns it. Any exception from the
            // start, such as no matching activity, is spoken as act_failed and not rethrown.
            this.service.startActivity(intent.addFlags(268435456));
        } catch (Throwable th) {
            Core.speak(getString(R.string.act_failed), false, false);
        }
    }

    /** ON and OFF set the state directly, any other mode flips the state read from readState;
     * the commands are tried in turn until one succeeds */
    public final void applyToggle(String mode, int labelRes, Function0 readState, Function1 commands) throws InterruptedException {
        boolean current;
        try {
            // A reader that throws or returns a non-Boolean counts as off, so a plain toggle then
            // turns the feature on.
            current = ((Boolean) readState.invoke()).booleanValue();
        } catch (Throwable unused) {
            current = false;
        }
        // Examples: mode "ON" gives true, "OFF" gives false, and "TOGGLE" with current true gives
        // false.
        boolean targetState = mode.equals("ON") || (!mode.equals("OFF") && !current);
        Handler handler = ShizukuBridge.mainHandler;
        // The list is built for the target state, so each builder returns the commands for that
        // direction only.
        List<String> cmds = (List) commands.invoke(Boolean.valueOf(targetState));
        ReaderService svc = this.service;
        Intrinsics.checkNotNullParameter(svc, "c");
        Intrinsics.checkNotNullParameter(cmds, "cmds");
        ExecResult result = null;
        ExecResult lastResult = null;
        // Commands run in order, and the loop stops at the first zero exit; a null result stops it
        // at once and skips the rest. With ["a", "b"], where a exits 1 and b exits 0, result is
        // b's. If both exit 1, result is b's failure. An empty list leaves result null.
        Iterator it = cmds.iterator();
        while (true) {
            if (it.hasNext()) {
                lastResult = ShizukuBridge.execCommand(svc, (String) it.next());
                if (lastResult == null) {
                    break;
                }
                if (lastResult.exitCode != 0) {
                    continue;
                }
            }
            result = lastResult;
            break;
        }
        // A null result covers both a bridge that does not answer and an empty command list, and
        // both speak the availability reason.
        if (result == null) {
            Handler handler2 = ShizukuBridge.mainHandler;
            Integer num = ShizukuBridge.checkAvailability(svc);
            int avail = num != null ? num.intValue() : R.string.shz_no_response;
            Core.speak(getString(avail), false, false);
        } else if (result.exitCode == 0) {
            Core.speak(getString(targetState ? R.string.act_state_on : R.string.act_state_off, getString(labelRes)), false, false);
        } else {
            Core.speak(getString(R.string.act_failed), false, false);
        }
    }

    public final void setTorch(String mode) {
        String id = this.torchCameraId;
        // No flash camera was found at construction, so every torch action on this runner speaks
        // act_failed.
        if (id == null) {
            Core.speak(getString(R.string.act_failed), false, false);
            return;
        }
        // Same rule as applyToggle, except that the current state comes from torchOn and not from
        // the camera.
        boolean on = mode.equals("ON") || (!mode.equals("OFF") && !this.torchOn);
        try {
            // The state is spoken as soon as setTorchMode returns; an exception from it is spoken
            // as act_failed instead.
            service.getSystemService(CameraManager.class).setTorchMode(id, on);
            Core.speak(getString(on ? R.string.act_state_on : R.string.act_state_off, getString(R.string.a_flashlight)), false, false);
        } catch (Throwable th) {
            Core.speak(getString(R.string.act_failed), false, false);
        }
    }

    public final void adjustVolume(String stream, String mode, int value) {
        AudioManager audio = service.getSystemService(AudioManager.class);
        // Unknown or empty stream names fall back to stream type 3.
        Integer num = (Integer) STREAM_TYPES.get(stream);
        int streamType = num != null ? num.intValue() : 3;
        try {
            // DOWN and UP step the volume by one unit, MUTE passes adjustment 101, and any other
            // mode sets an absolute level; every call passes 1 as its flags.
            switch (mode) {
                case "DOWN":
                    audio.adjustStreamVolume(streamType, -1, 1);
                    break;
                case "MUTE":
                    audio.adjustStreamVolume(streamType, 101, 1);
                    break;
                case "UP":
                    audio.adjustStreamVolume(streamType, 1, 1);
                    break;
                default:
                    int max = audio.getStreamMaxVolume(streamType);
                    // The percentage is rounded to the nearest step after going through
                    // AppUtils.coerceIn(value, 0, 100): with a maximum of 15 and a value of 50,
                    // (15*50+50)/100 = 8.
                    audio.setStreamVolume(streamType, (max * AppUtils.coerceIn(value, 0, 100) + 50) / 100, 1);
                    break;
            }
        } catch (Throwable th) {
            Core.speak(getString(R.string.act_failed), false, false);
        }
    }
}
