/*
 * Settings-screen tests that tap rows by their exact shown text through Screens, then check both
 * the value stored in Core.INSTANCE under a key and what the screen shows afterwards. Each test
 * starts from a cleaned Core and a freshly launched activity, so values set in one test do not
 * carry into the next. The click, pick and type helpers idle the main looper after each tap, so
 * every assertion sees the settled screen.
 */
package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.Harness;
import com.bralavan.screenreader.service.ReaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The verbosity, notification, pronunciation, profile and label screens, driven like a user. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesLabelsTest extends Screens {
    @Before
    public void start() {
        // Cleared before launch, so the first screen is built from the cleared store rather than
        // from an earlier test's values.
        Harness.cleanCore();
        launch();
    }

    @Test
    public void keyEchoAndReadingUnitsAreStored() {
        click("Verbosity");
        click("Usage hints");
        assertTrue(Core.INSTANCE.flag("hints"));
        click("Keyboard echo");
        // pick acts on the list dialog that the Keyboard echo tap just opened.
        pick("Words");
        assertEquals("words", Core.INSTANCE.get("key_echo"));
        // The row's summary now shows the chosen entry, so the screen and the store agree.
        assertTrue(shown("Words"));
        click("Reading units");
        click("Headings");
        assertEquals("1", Core.INSTANCE.get("rc_disabled"));
    }

    @Test
    public void appPickedForNotificationsGetsItsMode() {
        // Installed before the screens open, since the app chooser lists apps that have a launcher
        // activity.
        installApp("org.example.mail", "Mail");
        click("Verbosity");
        click("Notifications");
        click("Read notifications");
        assertTrue(Core.INSTANCE.flag("notifications"));
        click("Title and text");
        pick("Silent");
        assertEquals("silent", Core.INSTANCE.get("notif_read"));
        click("Add app");
        // The app list is gathered off the main thread, so one idle is not enough; this polls
        // until the dialog titled Choose app is showing.
        waitForDialog("Choose app");
        pick("Mail");
        pick("Title only");
        // Per-app modes are kept as one JSON object keyed by package name; here the mail package
        // maps to "title".
        assertEquals("{\"org.example.mail\":\"title\"}", Core.INSTANCE.get("notif_apps"));
        click("Mail");
        // Choosing Same as general drops the app's entry, so its row leaves the list.
        pick("Same as general");
        assertFalse(shown("Mail"));
    }

    @Test
    public void notificationHistoryShowsAndClears() {
        // Connected first, so the notification event below reaches a running service.
        ReaderService service = Harness.connect();
        installApp("org.example.mail", "Mail");
        Notification n = new Notification.Builder(service, "c").setContentTitle("Lunch").setContentText("at noon").build();
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        e.setPackageName("org.example.mail");
        // The Notification rides in the event's parcelable data; the history shows the app label,
        // then the title and the text: "Mail: Lunch at noon".
        e.setParcelableData(n);
        service.onAccessibilityEvent(e);
        // Runs before the screens open, so the history list is built after the service has handled
        // the event.
        Harness.settle(service);
        click("Verbosity");
        click("Notifications");
        click("Notification history");
        assertTrue(shown("Mail: Lunch at noon"));
        click("Clear history");
        assertFalse(shown("Mail: Lunch at noon"));
    }

    @Test
    public void dictionaryEntryChangesTheTestedSentence() {
        addDictionaryEntry("btw", "by the way");
        click("btw: by the way");
        pick("Edit");
        // The edit asks twice, the word and then its replacement; type confirms each input.
        type("btw");
        type("by the by");
        // A further confirmation after the two inputs, the same sequence addDictionaryEntry uses.
        okButton();
        // Back to the Pronunciation screen, where the Test pronunciation row sits.
        activity.onBackPressed();
        click("Test pronunciation");
        type("see you btw");
        // The result appears as the message of the latest alert dialog, with btw already replaced
        // by the edited text.
        assertEquals("Spoken as: see you by the by", String.valueOf(shadowOf(latest()).getMessage()));
        click("Pronunciation dictionary");
        click("btw: by the by");
        pick("Delete");
        assertFalse(shown("btw: by the by"));
    }

    @Test
    public void punctuationAndNumberReadingAreStored() {
        click("Verbosity");
        click("Pronunciation");
        click("Punctuation");
        pick("Most");
        click("Numbers");
        pick("Digit by digit");
        assertEquals("most", Core.INSTANCE.get("punctuation"));
        assertEquals("digits", Core.INSTANCE.get("numbers"));
        assertTrue(shown("Digit by digit"));
    }

    @Test
    public void dictionaryImportsAndExportsDocuments() throws Exception {
        click("Verbosity");
        click("Pronunciation");
        click("Pronunciation dictionary");
        click("Import");
        // The import reads a JSON array whose items carry from, to and word; answerDocument
        // supplies these bytes as the picked file.
        answerDocument(Intent.ACTION_OPEN_DOCUMENT, "[{\"from\":\"asap\",\"to\":\"as soon as possible\",\"word\":true}]".getBytes());
        assertEquals("1 entries, 0 with an invalid regular expression", String.valueOf(shadowOf(latest()).getMessage()));
        assertTrue(shown("asap: as soon as possible"));
        click("Export");
        // Export writes into the stream registered for the picked Uri; the check expects a space
        // after the colon, so the writer's formatting matters.
        assertTrue(answerDocument(Intent.ACTION_CREATE_DOCUMENT, new byte[0]).contains("\"to\": \"as soon as possible\""));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletedProfileLeavesTheList() {
        // addProfile ends on the new profile's own screen, where the Usage hints and gesture rows
        // below live.
        addProfile("org.example.mail", "Mail");
        click("Usage hints");
        pick("Usage hints off");
        assertTrue(shown("Usage hints off"));
        click("Gestures in this app");
        click("Swipe up");
        pick("Do nothing");
        assertTrue(shown("Do nothing"));
        // Back from the gesture screen to the profile screen, where Delete profile sits.
        activity.onBackPressed();
        click("Delete profile");
        okButton();
        // After the confirmed deletion the activity returns to the App profiles list.
        assertEquals("App profiles", String.valueOf(activity.getTitle()));
        assertFalse(shown("Mail"));
        assertTrue(shown("Add profile"));
    }

    @Test
    public void labelsImportListsThemAndRename() throws Exception {
        click("Custom labels");
        click("Import");
        // The labels file is an object with a version v and a labels array of key and label pairs;
        // two labels are imported here.
        answerDocument(Intent.ACTION_OPEN_DOCUMENT, "{\"v\":1,\"labels\":[{\"key\":7,\"label\":\"Send\"},{\"key\":9,\"label\":\"Back\"}]}".getBytes());
        assertEquals("2 labels stored", String.valueOf(shadowOf(latest()).getMessage()));
        assertTrue(shown("Send"));
        assertTrue(shown("Back"));
        click("Send");
        pick("Edit");
        // Edit opens an input dialog; type replaces Send with Post and confirms.
        type("Post");
        assertTrue(shown("Post"));
        click("Back");
        pick("Delete");
        assertFalse(shown("Back"));
        assertEquals("Label removed", ShadowToast.getTextOfLatestToast());
        click("Export");
        // The export reflects both changes: the renamed label is written.
        assertTrue(answerDocument(Intent.ACTION_CREATE_DOCUMENT, new byte[0]).contains("\"label\": \"Post\""));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
