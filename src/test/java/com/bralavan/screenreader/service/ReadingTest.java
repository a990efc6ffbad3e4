/*
 * Drives a connected ReaderService with accessibility events, gestures, broadcasts, raw touches
 * and key events, and checks what its text-to-speech engine was asked to say and which nodes
 * received accessibility focus. Each event is followed by Harness.settle, because the service
 * handles events on its own threads and speaks only once those have run. Some tests restart the
 * service on the same core store to show that settings and the touch-engine flag survive a
 * reconnect.
 */
package com.bralavan.screenreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.actions.Diagnostics;
import app.actions.OverlayDialogs;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** What the connected service says for what happens on screen, and where its focus goes. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    private static AccessibilityNodeInfo node(String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setVisibleToUser(true);
        return node;
    }

    private static void send(ReaderService service, int type, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        shadowOf(event).setSourceNode(source);
        // Settling after each event keeps speech in the order the events were sent.
        send(service, event);
    }

    private static void send(ReaderService service, AccessibilityEvent event) {
        service.onAccessibilityEvent(event);
        Harness.settle(service);
    }

    @Test
    public void connectedServiceSpeaksHoveredNodeAndKeepsSettings() {
        ReaderService service = Harness.connect();
        assertTrue(Core.INSTANCE.getReady());
        send(service, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, node("Hello from the screen reader"));
        // The spoken list is the assertion message, so a failure shows what was said.
        assertTrue(Harness.spoken().toString(), Harness.spoken().contains("Hello from the screen reader"));

        Core.INSTANCE.set("speech_rate", "150");
        // Reopening the store at the path cleanCore used reads the value back from the file, which
        // shows the set value was written to the file.
        Core.init(new File(RuntimeEnvironment.getApplication().getFilesDir(), "fsr_config.json").getPath());
        assertEquals("150", Core.INSTANCE.get("speech_rate"));
    }

    @Test
    public void hoverMovesAccessibilityFocusAndFocusedNodeIsSpoken() {
        ReaderService service = Harness.connect();
        AccessibilityNodeInfo hovered = node("Send");
        send(service, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, hovered);
        // Hover does not only speak the node; it also asks the node to take accessibility focus.
        assertTrue(shadowOf(hovered).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS));

        send(service, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, node("Message body"));
        // Exactly two entries: the hover that moved focus does not make the node speak a second
        // time, while a focus event from the app is spoken.
        assertEquals(Arrays.asList("Send", "Message body"), Harness.spoken());
    }

    @Test
    public void slowFocusMoveIsWrittenToStallLog() throws Exception {
        ReaderService service = Harness.connect();
        AccessibilityNodeInfo hovered = node("Send");
        shadowOf(hovered).setOnPerformActionListener((action, arguments) -> {
            // The fake clock moves 400 ms during performAction, so the service measures the call
            // as that slow without the test waiting.
            ShadowSystemClock.advanceBy(Duration.ofMillis(400));
            return true;
        });
        send(service, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, hovered);
        // The log is written on its own thread, so that thread is drained before the file is read.
        shadowOf(((HandlerThread) Diagnostics.logThread.getValue()).getLooper()).idle();
        String log = new String(Files.readAllBytes(Diagnostics.logFile.toPath()));
        assertTrue(log, log.contains("cause=ipc-focus | performAction(ACCESSIBILITY_FOCUS) took 400 ms"));
    }

    /** A window (id 5) of com.example.mail filling the screen, whose root has no text and holds the given rows. */
    private static void showWindow(ReaderService service, AccessibilityNodeInfo... rows) {
        Harness.showWindow(service, 5, "com.example.mail", null, rows);
    }

    @Test
    public void walkedWindowIsReadByNavigationGesture() {
        ReaderService service = Harness.connect();
        AccessibilityNodeInfo[] rows = {node("Anna"), node("Ben"), node("Carla")};
        showWindow(service, rows);
        // The binding holds only while the foreground app is com.example.mail, which is the
        // package showWindow reports.
        Core.setGestureActions("swipe_right",
                "[{\"type\": \"READER_NEXT\", \"conds\": [{\"type\": \"FOREGROUND_APP\", \"param\": \"com.example.mail\"}]}]");
        for (AccessibilityNodeInfo row : rows) {
            // true means a bound action ran; each swipe moves focus to the next row in order.
            assertTrue(service.onGesture(AccessibilityService.GESTURE_SWIPE_RIGHT));
            Harness.settle(service);
            assertTrue(shadowOf(row).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS));
        }
        assertEquals(Arrays.asList("Anna", "Ben", "Carla"), Harness.spoken());
    }

    @Test
    public void typingAnnouncementsAndNotificationsAreHandled() throws Exception {
        ReaderService service = Harness.connect();
        Core.INSTANCE.set("key_echo", "chars");
        AccessibilityEvent typed = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        typed.setBeforeText("Hel");
        typed.getText().add("Hello");
        // Text went from "Hel" to "Hello" with 2 characters added at index 3, so with key echo set
        // to chars the added characters "lo" are spoken.
        typed.setFromIndex(3);
        typed.setAddedCount(2);
        send(service, typed);
        AccessibilityEvent announced = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        announced.getText().add("Download complete");
        send(service, announced);
        assertEquals(Arrays.asList("lo", "Download complete"), Harness.spoken());

        Notification notification = new Notification.Builder(service, "chat").setContentTitle("Anna").setContentText("See you at five").build();
        AccessibilityEvent posted = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        // The event carries this app's package, so the listed app name is this app's label.
        posted.setPackageName(service.getPackageName());
        posted.setParcelableData(notification);
        send(service, posted);
        // The notification list query returns a JSON array, and the only entry is the notification
        // just posted.
        JSONObject listed = new JSONArray(Core.INSTANCE.call(Core.EV_NOTIF_LIST, 0L, 0, null)).getJSONObject(0);
        assertEquals(service.getApplicationInfo().loadLabel(service.getPackageManager()).toString(), listed.getString("app"));
        assertEquals("Anna", listed.getString("title"));
        assertEquals("See you at five", listed.getString("text"));
    }

    @Test
    public void continuousReadingFromTopCursorAndNextAndDescribe() {
        ReaderService service = Harness.connect();
        AccessibilityNodeInfo ben = node("Ben");
        ben.setContentDescription("Contact");
        ben.setHintText("Double tap to call");
        showWindow(service, node("Anna"), ben, node(null), node("Carla"));
        // Reading from the top skips the row with no text and leaves the cursor on the last row
        // read, Carla, so the previous step lands on Ben.
        assertEquals(List.of("Anna", "Ben", "Carla"), Harness.saidForAction(service, "READER_READ_TOP"));
        assertEquals(List.of("Ben"), Harness.saidForAction(service, "READER_PREV"));
        // Reading from the cursor starts with the focused row itself.
        assertEquals(List.of("Ben", "Carla"), Harness.saidForAction(service, "READER_READ_CURSOR"));
        Harness.saidForAction(service, "READER_FIRST");
        // After moving to Anna, reading the next rows starts after her; a second read at the end
        // of the list says nothing.
        assertEquals(List.of("Ben", "Carla"), Harness.saidForAction(service, "READER_READ_NEXT"));
        assertEquals(List.of(), Harness.saidForAction(service, "READER_READ_NEXT"));
        Harness.saidForAction(service, "READER_PREV");
        // Describe joins text, content description and hint with commas.
        assertEquals(List.of("Ben, Contact, Double tap to call"), Harness.saidForAction(service, "READER_DESCRIBE"));
    }

    @Test
    public void powerAndBatteryBroadcastsReachGestureConditions() {
        // The sticky broadcast is sent before connect, so the service's receiver gets it on
        // registration and treats a plugged value of 2 as charging.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
        ReaderService service = Harness.connect();
        Core.setGestureActions("double_tap",
                "[{\"type\": \"SPEAK_TEXT\", \"param\": \"Charging\", \"conds\": [{\"type\": \"CHARGING\"}]}]");
        assertTrue(service.onGesture(AccessibilityService.GESTURE_DOUBLE_TAP));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Harness.settle(service);
        // With power gone, the CHARGING condition fails and no action is bound, so onGesture
        // reports the gesture unhandled.
        assertFalse(service.onGesture(AccessibilityService.GESTURE_DOUBLE_TAP));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Harness.settle(service);
        assertTrue(service.onGesture(AccessibilityService.GESTURE_DOUBLE_TAP));
    }

    /** A service connected with the own touch engine switched on, as after the user turned it on and restarted it. */
    private static ReaderService withOwnEngine() {
        ReaderService first = Harness.connect();
        Core.INSTANCE.setFlag("own_gestures", true);
        // The flag is written to the store before the first service is destroyed; the second
        // service is built without cleanCore, so it starts with the flag set and its own touch
        // engine on.
        first.onDestroy();
        ReaderService service = Robolectric.buildService(ReaderService.class).create().get();
        service.onServiceConnected();
        Harness.settle(service);
        return service;
    }

    private static void touch(ReaderService service, int action, long down, long at, float x, float y) {
        // Arguments are down time, event time, action, x, y and meta state 0.
        service.getOwnGestures().onMotionEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    @Test
    public void ownTouchEngineRunsSwipeGesture() {
        ReaderService service = withOwnEngine();
        Core.setGestureActions("swipe_right", "[{\"type\": \"SPEAK_TEXT\", \"param\": \"Next page\"}]");
        long t = SystemClock.uptimeMillis();
        // Over 100 ms the finger moves 300 px right and only 10 px down, which the engine
        // classifies as a right swipe.
        touch(service, MotionEvent.ACTION_DOWN, t, t, 100, 500);
        touch(service, MotionEvent.ACTION_MOVE, t, t + 50, 250, 505);
        touch(service, MotionEvent.ACTION_UP, t, t + 100, 400, 510);
        Harness.settle(service);
        assertEquals(Arrays.asList("Next page"), Harness.spoken());
    }

    @Test
    public void touchExplorationSpeaksTheNodeUnderTheFinger() {
        ReaderService service = withOwnEngine();
        AccessibilityNodeInfo ben = node("Ben");
        showWindow(service, node("Anna"), ben, node("Carla"));
        long t = SystemClock.uptimeMillis();
        // x 300, y 250 is inside the second row (y 200 to 400) of the window showWindow lays out,
        // so a finger that is only put down explores Ben.
        touch(service, MotionEvent.ACTION_DOWN, t, t, 300, 250);
        Harness.settle(service);
        assertEquals(Arrays.asList("Ben"), Harness.spoken());
        assertTrue(shadowOf(ben).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS));
    }

    @Test
    public void practiceModeNamesGesturesUntilBackIsReleased() {
        ReaderService service = Harness.connect();
        Core.setGestureActions("3_finger_double_tap", "[{\"type\": \"PRACTICE_TOGGLE\"}]");
        Core.setGestureActions("swipe_up", "[{\"type\": \"SPEAK_TEXT\", \"param\": \"Up\"}]");
        service.onGesture(AccessibilityService.GESTURE_3_FINGER_DOUBLE_TAP);
        Harness.settle(service);
        // The practice toggle opens the overlay; from then on gestures are named in it instead of
        // running their actions.
        assertNotNull(OverlayDialogs.overlayLayout);
        service.onGesture(AccessibilityService.GESTURE_SWIPE_UP);
        Harness.settle(service);
        String name = service.getString(MainActivity.gestureNames.get("swipe_up"));
        assertTrue(OverlayDialogs.overlayText.getText().toString().contains(name));
        // Swipe up is bound to speak "Up", but in practice mode it is only named, never run.
        assertFalse(Harness.spoken().contains("Up"));
        // Releasing Back ends practice mode and removes the overlay.
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Harness.settle(service);
        assertNull(OverlayDialogs.overlayLayout);
    }
}
