/*
 * Tests what the connected service does to on-screen nodes, speech, the clipboard and its own
 * dialogs when a gesture runs one core action. connectTo makes a Robolectric node the root of the
 * active window and fires a window-state event so the service walks it. gesture binds one action
 * to a gesture key through Core.setGestureActions and then fires the matching gesture id. The
 * assertions read the shadow node's performed actions, Harness.spoken and the latest dialog. Most
 * tests call next first, so the reader's focus sits on the node the action should reach.
 */
package com.bralavan.screenreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.bralavan.screenreader.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the service carries out when a gesture runs one of the core's actions. */
@RunWith(RobolectricTestRunner.class)
public class ActingTest {
    /**
     * Local gesture ids, each used only together with the key named after it in the gesture
     * helpers.
     */
    private static final int SWIPE_RIGHT = 4, DOUBLE_TAP = 17, DOUBLE_TAP_AND_HOLD = 18;

    /**
     * Every node is visible, enabled and 100 by 40 pixels at (10,20)-(110,60), so its centre is
     * (60,40), which the long-press test checks.
     */
    private static AccessibilityNodeInfo node(String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        node.setBoundsInScreen(new Rect(10, 20, 110, 60));
        return node;
    }

    /** Connects the service, shows it a window whose root is root, and lets it walk that window. */
    private static ReaderService connectTo(AccessibilityNodeInfo root) {
        ReaderService service = Harness.connect();
        // The shadow service returns this node as the active window's root.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example");
        service.onAccessibilityEvent(event);
        // Idling 50 ms lets any delayed walk posted by the event run before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Harness.settle(service);
        return service;
    }

    /** Assigns the action type to the gesture and performs that gesture. */
    private static void gesture(ReaderService service, int id, String key, String action) {
        // The key's whole action list is replaced by a one-element array, so whatever was bound
        // there before is dropped.
        Core.setGestureActions(key, "[" + action + "]");
        service.onGesture(id);
        Harness.settle(service);
    }

    private static void gesture(ReaderService service, String type) {
        gesture(service, DOUBLE_TAP, "double_tap", "{\"type\":\"" + type + "\"}");
    }

    private static void next(ReaderService service) {
        gesture(service, SWIPE_RIGHT, "swipe_right", "{\"type\":\"READER_NEXT\"}");
    }

    private static List<Integer> actions(AccessibilityNodeInfo node) {
        return shadowOf(node).getPerformedActions();
    }

    @Test
    public void activateClicksAndRefusedLongPressTapsTheCentre() {
        AccessibilityNodeInfo button = node("Send");
        // The node accepts every action except long click, which makes the service fall back to a
        // dispatched gesture.
        shadowOf(button).setOnPerformActionListener((action, args) -> action != AccessibilityNodeInfo.ACTION_LONG_CLICK);
        ReaderService service = connectTo(button);
        next(service);
        gesture(service, "READER_ACTIVATE");
        assertTrue(actions(button).contains(AccessibilityNodeInfo.ACTION_CLICK));

        gesture(service, DOUBLE_TAP_AND_HOLD, "double_tap_and_hold", "{\"type\":\"READER_LONG_PRESS\"}");
        assertTrue(actions(button).contains(AccessibilityNodeInfo.ACTION_LONG_CLICK));
        RectF at = new RectF();
        // The fallback gesture's stroke bounds collapse to a point: (10+110)/2 = 60 and (20+60)/2
        // = 40, the node's centre.
        shadowOf(service).getGesturesDispatched().get(0).description().getStroke(0).getPath().computeBounds(at, true);
        assertEquals(new RectF(60, 40, 60, 40), at);
    }

    @Test
    public void copyFocusedPutsItsTextOnTheClipboard() {
        ReaderService service = connectTo(node("Invoice 42"));
        next(service);
        gesture(service, "READER_COPY_FOCUSED");
        ClipboardManager clipboard = service.getSystemService(ClipboardManager.class);
        assertEquals("Invoice 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void editingActionsReachTheFocusedField() {
        AccessibilityNodeInfo field = node("hello");
        field.setEditable(true);
        field.setFocused(true);
        ReaderService service = connectTo(field);
        List<String> selections = new ArrayList<>();
        for (String type : new String[] {"EDIT_SELECT_ALL", "EDIT_START", "EDIT_END"}) {
            gesture(service, type);
            // Each editing gesture must add exactly one performed action with arguments, which is
            // why the count of selections so far serves as the index.
            Bundle args = shadowOf(field).getPerformedActionsWithArgs().get(selections.size()).second;
            selections.add(args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT) + "-"
                    + args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
        }
        // For "hello" (5 chars): select all gives 0-5, start gives 0-0 and end gives 5-5.
        assertEquals("[0-5, 0-0, 5-5]", selections.toString());
        for (String type : new String[] {"EDIT_COPY", "EDIT_CUT", "EDIT_PASTE"}) {
            gesture(service, type);
        }
        List<Integer> done = new ArrayList<>(actions(field));
        // Selection moves are removed, so only the clipboard actions and their order are compared.
        done.removeIf(a -> a == AccessibilityNodeInfo.ACTION_SET_SELECTION);
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_COPY, AccessibilityNodeInfo.ACTION_CUT, AccessibilityNodeInfo.ACTION_PASTE), done);
    }

    @Test
    public void speechControlsRepeatAndChangeTheRunningSpeech() {
        ReaderService service = connectTo(node("Weather today"));
        next(service);
        gesture(service, "READER_REPEAT");
        List<String> spoken = Harness.spoken();
        // A repeat says the focused text a second time.
        assertEquals("[Weather today, Weather today]", spoken.subList(spoken.size() - 2, spoken.size()).toString());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        gesture(service, "READER_RATE_UP");
        // The rate is read from the engine's private params bundle. One step up gives 110, and two
        // steps down then give 100 and 90, so each step is 10.
        assertEquals(110, ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        gesture(service, "READER_RATE_DOWN");
        gesture(service, "READER_RATE_DOWN");
        assertEquals(90, ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        // The pool is kept so identity can be compared: turning sounds on must build a new pool.
        Object pool = service.sounds.pool;
        gesture(service, "READER_TOGGLE_SOUNDS");
        assertEquals("1", Core.INSTANCE.get("sounds_on"));
        assertTrue(pool != service.sounds.pool);
    }

    @Test
    public void scrollForwardAndBackOnTheScrollableNode() {
        AccessibilityNodeInfo title = node("Messages"), list = node("Chats");
        list.setScrollable(true);
        // The root "Mail" has the title and the list as children; only the list is scrollable, so
        // both scrolls must reach it and nothing else.
        AccessibilityNodeInfo root = Harness.withChildren(node("Mail"), title, list);
        ReaderService service = connectTo(root);
        gesture(service, "READER_SCROLL_FORWARD");
        gesture(service, "READER_SCROLL_BACKWARD");
        // The walker thread is idled 800 ms so that delayed work it queued finishes before the
        // actions are checked.
        shadowOf(service.walkerThread.getLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD), actions(list));
        assertEquals(List.of(), actions(root));
        assertEquals(List.of(), actions(title));
    }

    @Test
    public void webNavigationAsksTheNodeForTheNextElementOfTheRole() {
        AccessibilityNodeInfo page = node("News");
        ReaderService service = connectTo(page);
        next(service);
        // LINK and NEXT become ACTION_NEXT_HTML_ELEMENT with "LINK" as the element argument,
        // performed on the focused node.
        gesture(service, DOUBLE_TAP, "double_tap", "{\"type\":\"READER_NAV\",\"mode\":\"LINK\",\"extra\":\"NEXT\"}");
        List<Pair<Integer, Bundle>> done = shadowOf(page).getPerformedActionsWithArgs();
        Pair<Integer, Bundle> nav = done.get(done.size() - 1);
        assertEquals(AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT, (int) nav.first);
        assertEquals("LINK", nav.second.getString(AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING));
    }

    private static EditText field(AlertDialog dialog) {
        // The dialog's view is a ViewGroup whose first child is the text field.
        return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    }

    @Test
    public void labelDialogStoresTheLabelAndMenusRunTheChosenEntry() {
        ReaderService service = connectTo(node("Img 3"));
        next(service);
        gesture(service, "READER_LABEL");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The label field opens prefilled with the node's text.
        assertEquals("Img 3", field(dialog).getText().toString());
        field(dialog).setText("Holiday photo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle(service);
        // The core's reply to call(9, 0, 0, null) must include the stored label.
        assertTrue(Core.INSTANCE.call(9, 0, 0, null).contains("Holiday photo"));

        gesture(service, "READER_LOCAL_MENU");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(16 + 3);  // after the 16 granularities: copy
        // The menu runs its entry after a delay, so the main looper is moved 250 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Harness.settle(service);
        ClipboardManager clipboard = service.getSystemService(ClipboardManager.class);
        // The copy uses the node's own text, not the label just stored.
        assertEquals("Img 3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        gesture(service, "READER_GLOBAL_MENU");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);  // repeat
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Harness.settle(service);
        List<String> spoken = Harness.spoken();
        // The global menu's repeat says the focused text again.
        assertEquals("[Img 3, Img 3]", spoken.subList(spoken.size() - 2, spoken.size()).toString());
    }

    /** Searches the screen for query through the search gesture's dialog. */
    private static void search(ReaderService service, String query) {
        gesture(service, "READER_SEARCH");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        field(dialog).setText(query);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The search is run after a delay, which the 250 ms idle covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Harness.settle(service);
    }

    /** The field reports its selection from..to, as Android does when the user moves the caret or selects. */
    private static List<String> select(ReaderService service, AccessibilityNodeInfo field, int from, int to) {
        field.setTextSelection(from, to);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
        // The event carries the field's text, password flag and from/to, which the service uses to
        // decide what to speak; saidBy returns only what was spoken during this event.
        event.getText().add(field.getText());
        event.setPassword(field.isPassword());
        event.setFromIndex(from);
        event.setToIndex(to);
        return Harness.saidBy(service, () -> service.onAccessibilityEvent(event));
    }

    @Test
    public void selectionIsSpokenAndKeptForCopyAndCut() {
        AccessibilityNodeInfo field = node("hello world");
        field.setEditable(true);
        field.setFocused(true);
        ReaderService service = connectTo(field);
        // Selecting 6-11 of "hello world" speaks "world".
        assertEquals(List.of("world"), select(service, field, 6, 11));
        gesture(service, "EDIT_COPY");
        gesture(service, "EDIT_CUT");
        // Copy and cut act on the kept selection, with no extra selection move before them.
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_COPY, AccessibilityNodeInfo.ACTION_CUT), actions(field));
        // Collapsing the selection to a caret at 11 says nothing.
        assertEquals(List.of(), select(service, field, 11, 11));
        // Moving the caret from 11 back to 6 speaks the text passed over.
        assertEquals(List.of("world"), select(service, field, 6, 6));
        // A reversed range (2 to 0) speaks the text between, "he".
        assertEquals(List.of("he"), select(service, field, 2, 0));
        field.setPassword(true);
        select(service, field, 0, 0);
        // In a password field, moving the caret from 0 to 3 speaks "3" rather than the hidden
        // characters.
        assertEquals(List.of("3"), select(service, field, 3, 3));
    }

    @Test
    public void searchMovesToTheMatchAndHistoryReadsANotification() {
        AccessibilityNodeInfo settings = node("Settings");
        ReaderService service = connectTo(Harness.withChildren(node("Apps"), node("Inbox"), settings, node("Help")));
        // Sounds are on so the error earcon can be checked.
        Harness.switchSoundsOn(service);
        // An empty query speaks nothing and plays the error earcon.
        search(service, "");
        assertEquals(List.of(), Harness.spoken());
        assertTrue(Harness.earconPlayed(service, "error"));
        // "sett" matches "Settings" regardless of case; the match gets accessibility focus and is
        // spoken.
        search(service, "sett");
        assertEquals(List.of("Settings"), Harness.spoken());
        assertTrue(actions(settings).contains(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS));

        // The notification arrives as the event's parcelable data; the history dialog's first
        // entry speaks its title and text joined by ", ".
        Notification n = new Notification.Builder(service, "c").setContentTitle("Anna").setContentText("See you at 6").build();
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.example");
        event.setParcelableData(n);
        service.onAccessibilityEvent(event);
        Harness.settle(service);
        gesture(service, "NOTIF_HISTORY");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Harness.settle(service);
        assertEquals("Anna, See you at 6", Harness.spoken().get(Harness.spoken().size() - 1));
    }
}
