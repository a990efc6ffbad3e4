/*
 * Drives the gesture settings screens through the Screens helpers (launch, click, pick, type,
 * okButton) and checks the result in Core's stored gesture actions, in toasts and on screen. Each
 * gesture keeps a JSON array of action objects with a type and optional mode, extra, param, value,
 * delay, disabled, logic and conds, and stored reads one of swipe up's. Harness.cleanCore runs in
 * @Before, and again between rows of the table tests, so each case begins with nothing assigned.
 * The last tests connect a ReaderService and check that assigned actions are spoken when a gesture
 * arrives.
 */
package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityGestureEvent;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityManager;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.Harness;
import com.bralavan.screenreader.service.ReaderService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The gesture screens, the gesture dialog, the action picker and the per-action menu, driven like a user. */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest extends Screens {
    @Before
    public void start() {
        // Runs before every test so that gestures and flags stored by an earlier test cannot
        // change the group counts or the position that stored(0) reads.
        Harness.cleanCore();
    }

    @Test
    public void gestureListShowsGroupCountsAndEachGroupItsActions() {
        Core.setGestureActions("swipe_right", "[{\"type\":\"READER_NEXT\"}]");
        launch("Gestures");
        // Only swipe_right is assigned, so the one-finger group shows 1 of 4 and the group of 17
        // shows 0 of 17.
        assertShown("One-finger swipes", "1 of 4 assigned", "0 of 17 assigned", "Own gesture engine", "Gesture practice", "Reset all gestures");
        click("One-finger swipes");
        // READER_NEXT is shown by its label, Next item, and the other swipes in the group show Not
        // assigned.
        assertShown("Swipe right", "Next item", "Not assigned");
    }

    @Test
    public void ownGestureEngineTurnsOnAfterConfirming() {
        launch("Gestures");
        click("Own gesture engine");
        okButton();
        // The switch is checked in Core under own_gestures after the confirmation, and then on
        // screen.
        assertTrue(Core.INSTANCE.flag("own_gestures"));
        assertTrue(shown("On"));
    }

    @Test
    public void resetAllRemovesEveryActionAfterConfirming() {
        Core.setGestureActions("swipe_right", "[{\"type\":\"READER_NEXT\"}]");
        launch("Gestures");
        click("Reset all gestures");
        okButton();
        // After the reset a gesture's actions read back as an empty JSON array, not null, and the
        // count drops to 0 of 4.
        assertEquals("[]", Core.gestureActions("swipe_right"));
        assertTrue(shown("0 of 4 assigned"));
        assertEquals("All gestures reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addedActionAsksItsChoicesAndIsStored() throws Exception {
        add("Sound", "Change volume");
        pick("Media");
        pick("Set level");
        type("30");
        // The three answers fill mode, extra and value in the order they are asked: Media gives
        // mode MEDIA, Set level gives extra SET, and the typed 30 is stored as a number, not a
        // string.
        assertEquals("[{\"type\":\"SOUND_VOLUME\",\"mode\":\"MEDIA\",\"extra\":\"SET\",\"value\":30}]", Core.gestureActions("swipe_up"));
        assertEquals("Added: Change volume, MEDIA, SET, 30", ShadowToast.getTextOfLatestToast());
        // The list entry joins the action label and each stored choice with commas, the same text
        // the toast shows after its prefix.
        assertTrue(items().contains("Change volume, MEDIA, SET, 30"));
    }

    @Test
    public void connectionActionsCarryTheShizukuNoteAndAskOnOrOff() throws Exception {
        add("Connections", "Wi-Fi (Shizuku)");
        pick("Turn on");
        // stored(0) is the first action of swipe up, and here it is the only one, since Core was
        // emptied before the test.
        JSONObject o = stored(0);
        assertEquals("NET_WIFI", o.getString("type"));
        assertEquals("ON", o.getString("mode"));
    }

    @Test
    public void gestureResetsFromItsDialogAfterConfirming() {
        Core.setGestureActions("swipe_up", "[{\"type\":\"READER_NEXT\"}]");
        launch("Gestures", "One-finger swipes", "Swipe up");
        // In the gesture's own dialog, Reset gesture asks for confirmation; afterwards an empty
        // array is stored and the gesture row shows Not assigned.
        pick("Reset gesture");
        okButton();
        assertEquals("[]", Core.gestureActions("swipe_up"));
        assertTrue(shown("Not assigned"));
    }

    @Test
    public void foregroundAppConditionTakesThePickedApp() throws Exception {
        installApp("org.example.mail", "Mail");
        // The stored READER_NEXT action is listed as Next item, so that label opens its menu.
        menuOf("[{\"type\":\"READER_NEXT\"}]", "Next item");
        pick("Add condition");
        pick("App in front");
        waitForDialog("Choose app");
        pick("Mail");
        JSONObject o = stored(0);
        // Conditions go in a conds array on the action; each condition has a type, and the picked
        // app's package goes in its param.
        assertEquals("FOREGROUND_APP", o.getJSONArray("conds").getJSONObject(0).getString("type"));
        assertEquals("org.example.mail", o.getJSONArray("conds").getJSONObject(0).getString("param"));
        assertEquals("Condition added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeRangeConditionStoresTheRange() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\"}]", "Next item");
        pick("Add condition");
        pick("Time range");
        type("08:00 - 12:00");
        // The range is typed with spaces around the dash, and the stored param has them removed,
        // giving 08:00-12:00.
        assertEquals("08:00-12:00", stored(0).getJSONArray("conds").getJSONObject(0).getString("param"));
    }

    @Test
    public void conditionsInvertAndDelete() throws Exception {
        // The label gains a when clause for its conditions, so the entry to open is Next item when
        // Charging.
        menuOf("[{\"type\":\"READER_NEXT\",\"conds\":[{\"type\":\"CHARGING\"}]}]", "Next item when Charging");
        pick("Conditions");
        pick("Charging");
        pick("Invert");
        // Invert sets not to true on the condition, and the entry then reads Not: Charging, which
        // is the label picked next.
        assertTrue(stored(0).getJSONArray("conds").getJSONObject(0).getBoolean("not"));
        pick("Not: Charging");
        pick("Delete");
        // Deleting the only condition removes the conds key itself rather than leaving an empty
        // array.
        assertFalse(stored(0).has("conds"));
    }

    @Test
    public void logicSwitchesBetweenAllAndAny() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\",\"conds\":[{\"type\":\"CHARGING\"}]}]", "Next item when Charging");
        pick("All or any condition");
        // The first switch stores logic OR and shows a toast naming the any-one rule.
        assertEquals("OR", stored(0).getString("logic"));
        assertEquals("Any one condition is enough", ShadowToast.getTextOfLatestToast());
        pick("All or any condition");
        // The second switch must leave logic present, because getString throws JSONException when
        // the key is missing; any value but OR passes.
        assertFalse("OR".equals(stored(0).getString("logic")));
    }

    @Test
    public void actionDisablesAndEnables() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\"}]", "Next item");
        pick("Disable");
        assertTrue(stored(0).getBoolean("disabled"));
        pick("Enable");
        // Disabling stores disabled as true, and enabling removes the key rather than storing
        // false.
        assertFalse(stored(0).has("disabled"));
    }

    @Test
    public void editAsksTheParameterAgain() throws Exception {
        menuOf("[{\"type\":\"SPEAK_TEXT\",\"param\":\"hello\"}]", "Speak text: hello");
        pick("Change settings");
        // The edit field starts with the stored param, and the typed text replaces it.
        assertEquals("hello", input().getText().toString());
        type("bye");
        assertEquals("bye", stored(0).getString("param"));
    }

    @Test
    public void delayIsKeptWithinFiveSeconds() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\"}]", "Next item");
        pick("Delay");
        type("9000");
        // A typed delay of 9000 ms is stored as 5000, the five-second cap the test name gives.
        assertEquals(5000, stored(0).getInt("delay"));
    }

    @Test
    public void actionsMoveUpAndDown() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\"},{\"type\":\"READER_PREV\"}]", "Previous item");
        // The open action is the last of two, so its menu offers Move up but no Move down.
        assertFalse(items().contains("Move down"));
        pick("Move up");
        assertEquals("READER_PREV", stored(0).getString("type"));
        // The toast counts positions from 1, while stored counts from 0.
        assertEquals("Previous item moved to position 1", ShadowToast.getTextOfLatestToast());
        pick("Move down");
        // Moving down again puts READER_PREV back at index 1, so the two moves undo each other.
        assertEquals("READER_PREV", stored(1).getString("type"));
    }

    @Test
    public void deleteAsksFirst() {
        menuOf("[{\"type\":\"READER_NEXT\"}]", "Next item");
        pick("Delete action");
        // Picking Delete action alone changes nothing; the array empties only after okButton.
        assertEquals("[{\"type\":\"READER_NEXT\"}]", Core.gestureActions("swipe_up"));
        okButton();
        assertEquals("[]", Core.gestureActions("swipe_up"));
        assertEquals("Deleted: Next item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void practiceSwitchAndTimeout() {
        launch("Gestures");
        click("Gesture practice");
        click("Gesture practice");
        assertTrue(Core.INSTANCE.flag("practice_mode"));
        click("Practice time limit");
        pick("10 min");
        // The picked 10 min is stored under practice_timeout_min as the bare minute count, the
        // string 10.
        assertEquals("10", Core.INSTANCE.get("practice_timeout_min"));
        assertTrue(shown("10 min"));
    }

    @Test
    public void assignedActionRunsWhenTheServiceGetsTheGesture() {
        ReaderService service = Harness.connect();
        launch("Gestures", "One-finger swipes", "Swipe right");
        pick("Add action");
        pick("Sound");
        pick("Speak text");
        type("hello there");
        // The gesture goes straight to onGesture with an empty list of motion events, and the test
        // needs it to return true.
        assertTrue(service.onGesture(new AccessibilityGestureEvent(AccessibilityService.GESTURE_SWIPE_RIGHT, 0, new ArrayList<>())));
        Harness.settle(service);
        assertTrue(Harness.spoken().contains("hello there"));
    }

    @Test
    public void actionsRunInOrderEachAfterItsDelay() throws Exception {
        ReaderService service = Harness.connect();
        launch("Gestures", "One-finger swipes", "Swipe up");
        for (String words : new String[]{"Now words", "Later words"}) {
            pick("Add action");
            pick("Sound");
            pick("Speak text");
            type(words);
        }
        pick("Speak text: Later words");
        pick("Delay");
        type("2000");
        // start is taken before saidFor sends the gesture, so ms measures the time from the
        // gesture to the delayed speech.
        long start = System.nanoTime();
        // Only the first action speaks right away, because the second waits out its 2000 ms delay.
        assertEquals(List.of("Now words"), Harness.saidFor(service, AccessibilityService.GESTURE_SWIPE_UP));
        // The loop polls every 20 ms and settles the service each time. It gives up after 10
        // seconds, so a missing action fails the assert below instead of hanging.
        while (!Harness.spoken().contains("Later words") && System.nanoTime() - start < 10_000_000_000L) {
            Thread.sleep(20);
            Harness.settle(service);
        }
        long ms = (System.nanoTime() - start) / 1_000_000;
        assertTrue(Harness.spoken().toString(), Harness.spoken().contains("Later words"));
        // The range allows 100 ms of timer slack below 2000 and stays under 5000, and the message
        // shows the measured time.
        assertTrue(ms + " ms", ms >= 1900 && ms < 5000);
    }

    @Test
    public void profileGestureRunsInsteadOfTheGeneralOneWhileItsAppIsInFront() {
        ReaderService service = Harness.connect();
        Core.setGestureActions("swipe_down", "[{\"type\":\"SPEAK_TEXT\",\"param\":\"Anywhere\"}]");
        launch();
        addProfile("org.example.mail", "Mail");
        // Gestures in this app opens the profile's own gesture list, whose actions are kept apart
        // from the general swipe_down ones.
        click("Gestures in this app");
        click("Swipe down");
        pick("Choose action");
        pick("Sound");
        pick("Speak text");
        type("In mail");
        // The front window's package decides which profile applies. In org.example.mail the
        // profile action runs in place of the general one, and in another app the general one
        // runs.
        Harness.showWindow(service, 5, "org.example.mail", null);
        assertEquals(List.of("In mail"), Harness.saidFor(service, AccessibilityService.GESTURE_SWIPE_DOWN));
        Harness.showWindow(service, 6, "org.example.chat", null);
        assertEquals(List.of("Anywhere"), Harness.saidFor(service, AccessibilityService.GESTURE_SWIPE_DOWN));
    }

    /** Adds an action to swipe up through the category and action lists. */
    void add(String category, String action) {
        // Always uses swipe up, so stored reads the action added here.
        launch("Gestures", "One-finger swipes", "Swipe up");
        pick("Add action");
        pick(category);
        pick(action);
    }

    @Test
    public void jumpByElementAsksTypeAndDirection() throws Exception {
        add("Reader", "Jump by element type");
        // The element type picked first becomes mode, and the direction picked second becomes
        // extra.
        pick("Headings");
        pick("Previous");
        JSONObject o = stored(0);
        assertEquals("HEADING", o.getString("mode"));
        assertEquals("PREV", o.getString("extra"));
    }

    @Test
    public void textActionsStoreTheTypedParameter() throws Exception {
        String[][] table = {{"Apps", "Dial number", "112"}, {"Apps", "Show message", "hi"},
            {"Apps", "Custom intent", "intent:#Intent;end"}, {"System", "Run shell command (Shizuku)", "input keyevent 3"}};
        for (String[] row : table) {
            add(row[0], row[1]);
            // Spaces are typed around each value to show that the stored param is trimmed.
            type(" " + row[2] + " ");
            assertEquals(row[2], stored(0).getString("param"));
            // Core is emptied after each row, so the next row's action is again stored(0).
            Harness.cleanCore();
        }
    }

    @Test
    public void choiceActionsStoreTheChosenMode() throws Exception {
        String[][] table = {{"Sound", "Ringer mode", "Silent", "SILENT"}, {"Screen interaction", "System action", "Recent apps", "RECENTS"},
            {"Screen interaction", "Swipe", "Left", "LEFT"}, {"System", "Brightness (Shizuku)", "Auto brightness on", "AUTO_ON"}};
        for (String[] row : table) {
            add(row[0], row[1]);
            pick(row[2]);
            // Each picked label maps to a mode code: Silent to SILENT, Recent apps to RECENTS,
            // Left to LEFT, and Auto brightness on to AUTO_ON.
            assertEquals(row[3], stored(0).getString("mode"));
            Harness.cleanCore();
        }
    }

    @Test
    public void brightnessLevelAsksThePercent() throws Exception {
        add("System", "Brightness (Shizuku)");
        pick("Set level");
        type("70");
        // Set level stores mode LEVEL, and the typed 70 is stored as a number in value.
        assertEquals("LEVEL", stored(0).getString("mode"));
        assertEquals(70, stored(0).getInt("value"));
    }

    @Test
    public void videoAsksQueryThenChannel() throws Exception {
        add("Apps", "Play video");
        type("rain sounds");
        type("Nature");
        // The two answers are joined in param with a bar, query first and channel second.
        assertEquals("rain sounds|Nature", stored(0).getString("param"));
    }

    @Test
    public void notificationAndSettingAskTextThenSecondValue() throws Exception {
        String[][] table = {{"Apps", "Post notification", "Take a break"}, {"System", "Change system setting (Shizuku)", "global airplane_mode_on"}};
        for (String[] row : table) {
            add(row[0], row[1]);
            type(row[2]);
            type(" 1 ");
            assertEquals(row[2], stored(0).getString("param"));
            // The first answer goes to param, and the second, trimmed, goes to extra as the string
            // 1.
            assertEquals("1", stored(0).getString("extra"));
            Harness.cleanCore();
        }
    }

    @Test
    public void pressByTextAsksTextThenHowToPress() throws Exception {
        add("Screen interaction", "Press item by text");
        type("Send");
        pick("Long press");
        assertEquals("Send", stored(0).getString("param"));
        // The text goes to param, and Long press is stored as mode LONG_CLICK.
        assertEquals("LONG_CLICK", stored(0).getString("mode"));
    }

    @Test
    public void vibrateKeepsItsDurationWithinFiveSeconds() throws Exception {
        add("Sound", "Vibrate");
        type("9000");
        // The typed 9000 is stored in value as 5000, the same cap the action delay has.
        assertEquals(5000, stored(0).getInt("value"));
    }

    @Test
    public void appActionsTakeThePickedApp() throws Exception {
        installApp("org.example.mail", "Mail");
        for (String action : new String[]{"Open app", "Force stop app (Shizuku)"}) {
            // Open app is under Apps and the force-stop action is under System; both store the
            // picked app's package in param.
            add(action.startsWith("Open") ? "Apps" : "System", action);
            waitForDialog("Choose app");
            pick("Mail");
            assertEquals("org.example.mail", stored(0).getString("param"));
            Harness.cleanCore();
        }
    }

    @Test
    public void accessibilityServiceTakesThePickedServiceAndSwitch() throws Exception {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "org.example.talk";
        ri.serviceInfo.name = "org.example.talk.Talk";
        ri.serviceInfo.nonLocalizedLabel = "Talk";
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // mResolveInfo is set by reflection so that the AccessibilityServiceInfo reports a resolve
        // info carrying the test's package, class and label.
        ReflectionHelpers.setField(info, "mResolveInfo", ri);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class)).setInstalledAccessibilityServiceList(List.of(info));
        add("System", "Accessibility service on or off (Shizuku)");
        waitForDialog("Accessibility service");
        // The picker lists each service as its label followed by the class name in brackets.
        pick("Talk (org.example.talk.Talk)");
        pick("Turn off");
        // param holds the component as package slash class, and Turn off is stored as mode OFF.
        assertEquals("org.example.talk/org.example.talk.Talk", stored(0).getString("param"));
        assertEquals("OFF", stored(0).getString("mode"));
    }

    // ---- helpers

    /** Stores actions for swipe up and opens the menu of the one labelled label. */
    void menuOf(String actions, String label) {
        // Replaces any actions swipe up had with the given array before the screen reads it.
        Core.setGestureActions("swipe_up", actions);
        launch("Gestures", "One-finger swipes", "Swipe up");
        pick(label);
    }

    /** The i-th action stored for swipe up. */
    JSONObject stored(int i) throws Exception {
        // Reparses the stored JSON on every call, so it reflects the latest change; an index past
        // the end throws JSONException.
        return new JSONArray(Core.gestureActions("swipe_up")).getJSONObject(i);
    }
}
