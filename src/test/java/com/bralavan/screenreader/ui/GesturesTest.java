package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityGestureEvent;
import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.Harness;
import com.bralavan.screenreader.service.ReaderService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The gesture screens, the gesture dialog, the action picker and the per-action menu, driven like a user. */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest {
    MainActivity activity;

    @Before
    public void start() {
        Harness.cleanCore();
    }

    void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void gestureListShowsGroupCountsAndEachGroupItsActions() {
        Core.setGestureActions("swipe_right", "[{\"type\":\"READER_NEXT\"}]");
        launch();
        click("Gestures");
        assertTrue(shown("One-finger swipes"));
        assertTrue(shown("1 of 4 assigned"));
        assertTrue(shown("0 of 17 assigned"));
        assertTrue(shown("Own gesture engine"));
        assertTrue(shown("Gesture practice"));
        assertTrue(shown("Reset all gestures"));
        click("One-finger swipes");
        assertTrue(shown("Swipe right"));
        assertTrue(shown("Next item"));
        assertTrue(shown("Not assigned"));
    }

    @Test
    public void ownGestureEngineTurnsOnAfterConfirming() {
        launch();
        click("Gestures");
        click("Own gesture engine");
        okButton();
        assertTrue(Core.INSTANCE.flag("own_gestures"));
        assertTrue(shown("On"));
    }

    @Test
    public void resetAllRemovesEveryActionAfterConfirming() {
        Core.setGestureActions("swipe_right", "[{\"type\":\"READER_NEXT\"}]");
        launch();
        click("Gestures");
        click("Reset all gestures");
        okButton();
        assertEquals("[]", Core.gestureActions("swipe_right"));
        assertTrue(shown("0 of 4 assigned"));
        assertEquals("All gestures reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addedActionAsksItsChoicesAndIsStored() throws Exception {
        launch();
        openGesture("One-finger swipes", "Swipe up");
        pick("Add action");
        pick("Sound");
        pick("Change volume");
        pick("Media");
        pick("Set level");
        type("30");
        assertEquals("[{\"type\":\"SOUND_VOLUME\",\"mode\":\"MEDIA\",\"extra\":\"SET\",\"value\":30}]", Core.gestureActions("swipe_up"));
        assertEquals("Added: Change volume, MEDIA, SET, 30", ShadowToast.getTextOfLatestToast());
        assertTrue(items().contains("Change volume, MEDIA, SET, 30"));
    }

    @Test
    public void connectionActionsCarryTheShizukuNoteAndAskOnOrOff() throws Exception {
        launch();
        openGesture("One-finger swipes", "Swipe up");
        pick("Add action");
        pick("Connections");
        pick("Wi-Fi (Shizuku)");
        pick("Turn on");
        JSONObject o = stored("swipe_up", 0);
        assertEquals("NET_WIFI", o.getString("type"));
        assertEquals("ON", o.getString("mode"));
    }

    @Test
    public void gestureResetsFromItsDialogAfterConfirming() {
        Core.setGestureActions("swipe_up", "[{\"type\":\"READER_NEXT\"}]");
        launch();
        openGesture("One-finger swipes", "Swipe up");
        pick("Reset gesture");
        okButton();
        assertEquals("[]", Core.gestureActions("swipe_up"));
        assertTrue(shown("Not assigned"));
    }

    @Test
    public void foregroundAppConditionTakesThePickedApp() throws Exception {
        installApp("org.example.mail", "Mail");
        menuOf("[{\"type\":\"READER_NEXT\"}]", "Next item");
        pick("Add condition");
        pick("App in front");
        waitForDialog("Choose app");
        pick("Mail");
        JSONObject o = stored("swipe_up", 0);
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
        assertEquals("08:00-12:00", stored("swipe_up", 0).getJSONArray("conds").getJSONObject(0).getString("param"));
    }

    @Test
    public void conditionsInvertAndDelete() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\",\"conds\":[{\"type\":\"CHARGING\"}]}]", "Next item when Charging");
        pick("Conditions");
        pick("Charging");
        pick("Invert");
        assertTrue(stored("swipe_up", 0).getJSONArray("conds").getJSONObject(0).getBoolean("not"));
        pick("Not: Charging");
        pick("Delete");
        assertFalse(stored("swipe_up", 0).has("conds"));
    }

    @Test
    public void logicSwitchesBetweenAllAndAny() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\",\"conds\":[{\"type\":\"CHARGING\"}]}]", "Next item when Charging");
        pick("All or any condition");
        assertEquals("OR", stored("swipe_up", 0).getString("logic"));
        assertEquals("Any one condition is enough", ShadowToast.getTextOfLatestToast());
        pick("All or any condition");
        assertFalse("OR".equals(stored("swipe_up", 0).getString("logic")));
    }

    @Test
    public void actionDisablesAndEnables() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\"}]", "Next item");
        pick("Disable");
        assertTrue(stored("swipe_up", 0).getBoolean("disabled"));
        pick("Enable");
        assertFalse(stored("swipe_up", 0).has("disabled"));
    }

    @Test
    public void editAsksTheParameterAgain() throws Exception {
        menuOf("[{\"type\":\"SPEAK_TEXT\",\"param\":\"hello\"}]", "Speak text: hello");
        pick("Change settings");
        assertEquals("hello", input().getText().toString());
        type("bye");
        assertEquals("bye", stored("swipe_up", 0).getString("param"));
    }

    @Test
    public void delayIsKeptWithinFiveSeconds() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\"}]", "Next item");
        pick("Delay");
        type("9000");
        assertEquals(5000, stored("swipe_up", 0).getInt("delay"));
    }

    @Test
    public void actionsMoveUpAndDown() throws Exception {
        menuOf("[{\"type\":\"READER_NEXT\"},{\"type\":\"READER_PREV\"}]", "Previous item");
        assertFalse(items().contains("Move down"));
        pick("Move up");
        assertEquals("READER_PREV", stored("swipe_up", 0).getString("type"));
        assertEquals("Previous item moved to position 1", ShadowToast.getTextOfLatestToast());
        pick("Move down");
        assertEquals("READER_PREV", stored("swipe_up", 1).getString("type"));
    }

    @Test
    public void deleteAsksFirst() {
        menuOf("[{\"type\":\"READER_NEXT\"}]", "Next item");
        pick("Delete action");
        assertEquals("[{\"type\":\"READER_NEXT\"}]", Core.gestureActions("swipe_up"));
        okButton();
        assertEquals("[]", Core.gestureActions("swipe_up"));
        assertEquals("Deleted: Next item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void practiceSwitchAndTimeout() {
        launch();
        click("Gestures");
        click("Gesture practice");
        click("Gesture practice");
        assertTrue(Core.INSTANCE.flag("practice_mode"));
        click("Practice time limit");
        pick("10 min");
        assertEquals("10", Core.INSTANCE.get("practice_timeout_min"));
        assertTrue(shown("10 min"));
    }

    @Test
    public void assignedActionRunsWhenTheServiceGetsTheGesture() {
        ReaderService service = Harness.connect();
        launch();
        openGesture("One-finger swipes", "Swipe right");
        pick("Add action");
        pick("Sound");
        pick("Speak text");
        type("hello there");
        assertTrue(service.onGesture(new AccessibilityGestureEvent(AccessibilityService.GESTURE_SWIPE_RIGHT, 0, new ArrayList<>())));
        Harness.settle(service);
        assertTrue(Harness.spoken().contains("hello there"));
    }

    // ---- helpers

    /** Stores actions for swipe up and opens the menu of the one labelled label. */
    void menuOf(String actions, String label) {
        Core.setGestureActions("swipe_up", actions);
        launch();
        openGesture("One-finger swipes", "Swipe up");
        pick(label);
    }

    void openGesture(String group, String gesture) {
        click("Gestures");
        click(group);
        click(gesture);
    }

    JSONObject stored(String key, int i) throws Exception {
        return new JSONArray(Core.gestureActions(key)).getJSONObject(i);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The last view showing text (a switch comes after the screen title of the same text). */
    View find(View v, String text) {
        View found = v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) ? v : null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) found = f;
            }
        }
        return found;
    }

    boolean shown(String text) {
        return find(activity.findViewById(android.R.id.content), text) != null;
    }

    /** Taps the row, list row or switch showing text. */
    void click(String text) {
        View v = find(activity.findViewById(android.R.id.content), text);
        assertNotNull("no row " + text, v);
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView list = (AdapterView) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, pos);
        } else {
            v.performClick();
        }
        idle();
    }

    AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    java.util.List<CharSequence> items() {
        CharSequence[] items = shadowOf(latest()).getItems();
        return items == null ? Arrays.asList() : Arrays.asList(items);
    }

    /** Taps the entry of the latest list dialog. */
    void pick(String item) {
        int i = items().indexOf(item);
        assertTrue("no item " + item + " in " + items(), i >= 0);
        shadowOf(latest()).clickOnItem(i);
        idle();
    }

    EditText input() {
        return find(latest().getWindow().getDecorView(), (EditText) null);
    }

    /** Types into the latest input dialog and confirms it. */
    void type(String text) {
        input().setText(text);
        okButton();
    }

    void okButton() {
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    EditText find(View v, EditText none) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText f = find(g.getChildAt(i), none);
                if (f != null) return f;
            }
        }
        return none;
    }

    /** Waits for the app list, which is gathered off the main thread. */
    void waitForDialog(String title) {
        for (int i = 0; i < 200; i++) {
            idle();
            AlertDialog d = latest();
            if (d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    void installApp(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ActivityInfo act = new ActivityInfo();
        act.packageName = pkg;
        act.name = pkg + ".Main";
        act.nonLocalizedLabel = label;
        act.applicationInfo = ai;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(act);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, act.name), f);
    }
}
