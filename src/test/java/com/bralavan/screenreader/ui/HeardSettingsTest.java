/*
 * Runs a connected ReaderService beside the settings screens and checks what it speaks, plays and
 * vibrates as settings change. @Before connects the service through Harness and launches the root
 * screen. Each of hover, typed, notification and run builds one input: a hover event, a one-key
 * text change, a notification event, or a named reader action. Each returns, through Harness, only
 * the words said while that input was handled. Nodes come from Harness.node, and
 * Harness.showWindow puts a window in front whose package decides which app profile applies.
 */
package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Checkable;
import android.widget.EditText;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.Harness;
import com.bralavan.screenreader.service.ReaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the running service says and plays as the verbosity, notification, sound, label and profile screens change. */
@RunWith(RobolectricTestRunner.class)
public class HeardSettingsTest extends Screens {
    ReaderService service;

    @Before
    public void start() {
        // The service is connected before launch, so it is running while the screens change its
        // settings.
        service = Harness.connect();
        launch();
    }

    private List<String> hover(AccessibilityNodeInfo node) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        shadowOf(event).setSourceNode(node);
        return Harness.saidBy(service, () -> service.onAccessibilityEvent(event));
    }

    /** One key typed at the end of a field holding before. */
    private List<String> typed(boolean password, String before, String after) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPassword(password);
        event.setBeforeText(before);
        event.getText().add(after);
        // fromIndex is the old length and addedCount is 1, so the event reports one character
        // added at the end of the field.
        event.setFromIndex(before.length());
        event.setAddedCount(1);
        return Harness.saidBy(service, () -> service.onAccessibilityEvent(event));
    }

    private List<String> run(String type) {
        return Harness.saidForAction(service, type);
    }

    private static AccessibilityNodeInfo sendButton() {
        AccessibilityNodeInfo send = Harness.node("Send");
        // The hint text is what the Usage hints setting adds after the label.
        send.setHintText("Sends the message");
        return send;
    }

    @Test
    public void keyEchoSpeaksWhatTheChosenModeNames() {
        click("Verbosity");
        assertTrue(shown("Nothing"));
        // Keyboard echo starts as Nothing, so typing a comma says nothing.
        assertEquals(List.of(), typed(false, "Hello", "Hello,"));
        click("Keyboard echo");
        pick("Characters");
        assertEquals(List.of(","), typed(false, "Hello", "Hello,"));
        // In a password field the typed character is not said; here the service says 1 instead of
        // d.
        assertEquals(List.of("1"), typed(true, "abc", "abcd"));
        click("Keyboard echo");
        pick("Words");
        assertEquals(List.of(), typed(false, "Hel", "Hell"));
        // Words mode stays silent mid-word and says the finished word once a comma follows it.
        assertEquals(List.of("Hello"), typed(false, "Hello", "Hello,"));
        click("Keyboard echo");
        pick("Characters and words");
        // With both modes on, the character is said before the word.
        assertEquals(List.of(",", "Hello"), typed(false, "Hello", "Hello,"));
    }

    @Test
    public void usageHintsFollowTheirSwitchAndANodeWithNothingToSayIsSilent() {
        click("Verbosity");
        assertEquals(List.of("Send"), hover(sendButton()));
        click("Usage hints");
        assertEquals(List.of("Send, Sends the message"), hover(sendButton()));
        int before = Harness.spoken().size();
        hover(Harness.node(null));
        // A node with no text speaks nothing at all, so the spoken list keeps its size.
        assertEquals(before, Harness.spoken().size());
    }

    @Test
    public void dictionaryEntryChangesWhatTheScreenSays() {
        assertEquals(List.of("see you btw"), hover(Harness.node("see you btw")));
        addDictionaryEntry("btw", "by the way");
        // The dictionary entry replaces btw within the spoken text.
        assertEquals(List.of("see you by the way"), hover(Harness.node("see you btw")));
    }

    /** A control whose label key, kept to 52 bits, was once 16 digits that JSON printed as 1.16246175052841e+15. */
    private static AccessibilityNodeInfo photo() {
        AccessibilityNodeInfo photo = Harness.node("Img 6");
        // Each call builds a new node with the same text and view id, standing for the same
        // control read afresh.
        photo.setViewIdResourceName("com.example.gallery:id/photo");
        return photo;
    }

    /** Labels the current node through the label dialog of the service. */
    private void label(String text) {
        // READER_LABEL opens the service's label dialog. The latest dialog is taken, its text
        // field filled and its positive button pressed, then the service settles.
        run("READER_LABEL");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(shadowOf(dialog).getView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle(service);
    }

    @Test
    public void labelIsSpokenWhenTheWindowIsReadAgainAndFollowsTheLabelsScreen() {
        Harness.showWindow(service, 5, "com.example.gallery", null, photo());
        run("READER_NEXT");
        // Labeling twice keeps only the latest label, so the earlier one must not appear on the
        // labels screen.
        label("Holiday photo");
        label("Beach photo");
        // A while later the window is read again, with new nodes for the same controls.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Harness.showWindow(service, 5, "com.example.gallery", null, photo());
        assertEquals(List.of("Beach photo"), run("READER_NEXT"));
        click("Custom labels");
        assertFalse(shown("Holiday photo"));
        // The key shows, is stored and is exported as plain digits.
        List<String> shownTexts = texts(activity.findViewById(android.R.id.content), new ArrayList<>());
        // The key is read as the text shown right after the label in the list.
        String key = shownTexts.get(shownTexts.indexOf("Beach photo") + 1);
        assertTrue(key, key.matches("[0-9]+"));
        click("Export");
        // answerDocument answers the create-document request with empty content, and the text it
        // returns must hold the key followed by a comma.
        assertTrue(answerDocument(Intent.ACTION_CREATE_DOCUMENT, new byte[0]).contains("\"key\": " + key + ","));
        click("Beach photo");
        pick("Edit");
        type("Sea photo");
        assertEquals(List.of("Sea photo"), hover(photo()));
        // An empty label removes the label, and the node's own text is spoken again.
        label("");
        assertEquals(List.of("Img 6"), hover(photo()));
    }

    @Test
    public void newWindowsTitleIsAnnouncedWhileTheSwitchIsOn() {
        click("Verbosity");
        click("Announce window changes");
        assertEquals(List.of("Mail"), Harness.saidBy(service, () -> Harness.showWindow(service, 5, "com.example.mail", "Mail")));
        // Showing the same window again says nothing, so only a change of window is announced.
        assertEquals(List.of(), Harness.saidBy(service, () -> Harness.showWindow(service, 5, "com.example.mail", "Mail")));
        click("Announce window changes");
        // With the switch off, even a new window id and title stay silent.
        assertEquals(List.of(), Harness.saidBy(service, () -> Harness.showWindow(service, 6, "com.example.chat", "Chat")));
    }

    private List<String> notification(String pkg) {
        // The notification has the title Lunch and the text at noon; when both are spoken they are
        // joined with a comma.
        Notification n = new Notification.Builder(service, "c").setContentTitle("Lunch").setContentText("at noon").build();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setParcelableData(n);
        return Harness.saidBy(service, () -> service.onAccessibilityEvent(event));
    }

    @Test
    public void notificationsAreSpokenByTheGeneralModeOrTheirAppsMode() {
        installApp("org.example.mail", "Mail");
        click("Verbosity");
        click("Notifications");
        // Reading notifications is off at first, so nothing is said.
        assertEquals(List.of(), notification("org.example.chat"));
        click("Read notifications");
        assertEquals(List.of("Lunch, at noon"), notification("org.example.chat"));
        click("Title and text");
        pick("Title only");
        assertEquals(List.of("Lunch"), notification("org.example.chat"));
        click("Add app");
        waitForDialog("Choose app");
        pick("Mail");
        pick("Silent");
        // The Mail app's own mode, Silent, overrides the general Title only setting for Mail
        // alone.
        assertEquals(List.of(), notification("org.example.mail"));
        assertEquals(List.of("Lunch"), notification("org.example.chat"));
    }

    @Test
    public void tappedHistoryEntryIsReadAgain() {
        notification("org.example.chat");
        click("Verbosity");
        click("Notifications");
        click("Notification history");
        // The history entry shows the package, title and text, and tapping it speaks the
        // notification again.
        assertEquals(List.of("Lunch, at noon"), Harness.saidBy(service, () -> click("org.example.chat: Lunch at noon")));
    }

    @Test
    public void lockedScreenReadsNotificationsOnlyWhenAllowed() {
        click("Verbosity");
        click("Notifications");
        click("Read notifications");
        shadowOf(service.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The keyguard is marked locked and a screen-off broadcast is sent, and settle lets the
        // service handle it before the next notification.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Harness.settle(service);
        assertEquals(List.of(), notification("org.example.chat"));
        click("Read notifications while locked");
        assertEquals(List.of("Lunch, at noon"), notification("org.example.chat"));
    }

    @Test
    public void focusAndEdgeEarconsAndVibrationFollowTheSoundsScreen() {
        Harness.loadEarcons(service);
        Vibrator vibrator = service.getSystemService(Vibrator.class);
        AccessibilityNodeInfo anna = Harness.node("Anna");
        Harness.showWindow(service, 5, "com.example.mail", null, anna);
        click("Sounds");
        // With nothing stored the switch shows off and a hover plays no earcon.
        assertFalse(((Checkable) find(activity.findViewById(android.R.id.content), "Sounds")).isChecked());
        hover(anna);
        assertFalse(Harness.earconPlayed(service, "focus"));
        click("Sounds");
        hover(anna);
        assertTrue(Harness.earconPlayed(service, "focus"));
        assertFalse(Harness.earconPlayed(service, "edge"));
        // There is no vibration yet, since the Vibration switch is still off.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        run("READER_FIRST");
        run("READER_NEXT");
        // READER_FIRST then READER_NEXT in a one-node window moves past the end, which plays the
        // edge earcon.
        assertTrue(Harness.earconPlayed(service, "edge"));
        click("Vibration");
        run("READER_FIRST");
        // With Vibration on, a focus move vibrates for 30 ms.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        click("Sounds");
        assertEquals("0", Core.INSTANCE.get("sounds_on"));
        // Played sounds are cleared so the checks below see only what happens after Sounds is
        // switched off, which stores 0 under sounds_on.
        shadowOf(service.sounds.pool).clearPlayed();
        run("READER_FIRST");
        run("READER_PREV");
        assertFalse(Harness.earconPlayed(service, "focus"));
        assertFalse(Harness.earconPlayed(service, "edge"));
    }

    @Test
    public void readingUnitsStepOverTheOnesSwitchedOff() {
        click("Verbosity");
        click("Reading units");
        click("Headings");
        // Headings is switched off, so stepping forward from the current unit says Controls, and
        // two steps back say Default and then Punctuation.
        assertEquals(List.of("Controls"), run("READER_GRAN_NEXT"));
        assertEquals(List.of("Default"), run("READER_GRAN_PREV"));
        assertEquals(List.of("Punctuation"), run("READER_GRAN_PREV"));
    }

    @Test
    public void profileSettingsApplyOnlyWhileItsAppIsInFront() {
        addProfile("org.example.mail", "Mail");
        click("Usage hints");
        // Usage hints is turned on inside the Mail profile only.
        pick("Usage hints on");
        Harness.showWindow(service, 5, "org.example.mail", null);
        assertEquals(List.of("Send, Sends the message"), hover(sendButton()));
        Settings.Secure.putString(service.getContentResolver(), "default_input_method", "org.example.keys/.KeysIme");
        // A window from the package named as the default input method keeps the profile of the app
        // behind it, so hints still follow Mail.
        Harness.showWindow(service, 7, "org.example.keys", null);
        assertEquals(List.of("Send, Sends the message"), hover(sendButton()));
        Harness.showWindow(service, 6, "org.example.chat", null);
        // In another app the profile no longer applies, and the hint is left out.
        assertEquals(List.of("Send"), hover(sendButton()));
    }
}
