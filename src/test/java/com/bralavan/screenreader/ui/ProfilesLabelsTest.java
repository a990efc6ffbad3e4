package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.Harness;
import com.bralavan.screenreader.service.ReaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The verbosity, notification, pronunciation, profile and label screens, driven like a user. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesLabelsTest {
    MainActivity activity;

    @Before
    public void start() {
        Harness.cleanCore();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void keyEchoAndReadingUnitsAreStored() {
        click("Verbosity");
        click("Usage hints");
        assertTrue(Core.INSTANCE.flag("hints"));
        click("Keyboard echo");
        pick("Words");
        assertEquals("words", Core.INSTANCE.get("key_echo"));
        assertTrue(shown("Words"));
        click("Reading units");
        click("Headings");
        assertEquals("1", Core.INSTANCE.get("rc_disabled"));
    }

    @Test
    public void appPickedForNotificationsGetsItsMode() {
        installApp("org.example.mail", "Mail");
        click("Verbosity");
        click("Notifications");
        click("Read notifications");
        assertTrue(Core.INSTANCE.flag("notifications"));
        click("Title and text");
        pick("Silent");
        assertEquals("silent", Core.INSTANCE.get("notif_read"));
        click("Add app");
        waitForDialog("Choose app");
        pick("Mail");
        pick("Title only");
        assertEquals("{\"org.example.mail\":\"title\"}", Core.INSTANCE.get("notif_apps"));
        click("Mail");
        pick("Same as general");
        assertFalse(shown("Mail"));
    }

    @Test
    public void notificationHistoryShowsAndClears() {
        ReaderService service = Harness.connect();
        installApp("org.example.mail", "Mail");
        Notification n = new Notification.Builder(service, "c").setContentTitle("Lunch").setContentText("at noon").build();
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        e.setPackageName("org.example.mail");
        e.setParcelableData(n);
        service.onAccessibilityEvent(e);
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
        click("Verbosity");
        click("Pronunciation");
        click("Pronunciation dictionary");
        click("Add entry");
        type("btw");
        type("by the way");
        okButton();
        click("btw: by the way");
        pick("Edit");
        type("btw");
        type("by the by");
        okButton();
        activity.onBackPressed();
        click("Test pronunciation");
        type("see you btw");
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
        receiveDocument("[{\"from\":\"asap\",\"to\":\"as soon as possible\",\"word\":true}]");
        assertEquals("1 entries, 0 with an invalid regular expression", String.valueOf(shadowOf(latest()).getMessage()));
        assertTrue(shown("asap: as soon as possible"));
        click("Export");
        assertTrue(sendDocument().contains("\"to\": \"as soon as possible\""));
    }

    @Test
    public void deletedProfileLeavesTheList() {
        installApp("org.example.mail", "Mail");
        click("App profiles");
        click("Add profile");
        waitForDialog("Choose app");
        pick("Mail");
        click("Usage hints");
        pick("Usage hints off");
        assertTrue(shown("Usage hints off"));
        click("Gestures in this app");
        click("Swipe up");
        pick("Do nothing");
        assertTrue(shown("Do nothing"));
        activity.onBackPressed();
        click("Delete profile");
        okButton();
        assertEquals("App profiles", String.valueOf(activity.getTitle()));
        assertFalse(shown("Mail"));
        assertTrue(shown("Add profile"));
    }

    @Test
    public void labelsImportListsThemAndRename() throws Exception {
        click("Custom labels");
        click("Import");
        receiveDocument("{\"v\":1,\"labels\":[{\"key\":7,\"label\":\"Send\"},{\"key\":9,\"label\":\"Back\"}]}");
        assertEquals("2 labels stored", String.valueOf(shadowOf(latest()).getMessage()));
        assertTrue(shown("Send"));
        assertTrue(shown("Back"));
        click("Send");
        pick("Edit");
        type("Post");
        assertTrue(shown("Post"));
        click("Back");
        pick("Delete");
        assertFalse(shown("Back"));
        assertEquals("Label removed", ShadowToast.getTextOfLatestToast());
        click("Export");
        assertTrue(sendDocument().contains("\"label\": \"Post\""));
    }

    // ---- helpers

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View find(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    boolean shown(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps the row (or switch) showing text. */
    void click(String text) {
        View v = clickable(activity.getWindow().getDecorView(), text);
        assertNotNull("no row " + text, v);
        v.performClick();
        idle();
    }

    View clickable(View v, String text) {
        if (v.isClickable() && find(v, text) != null) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = clickable(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the entry of the latest list dialog. */
    void pick(String item) {
        AlertDialog d = latest();
        CharSequence[] items = shadowOf(d).getItems();
        int i = items == null ? -1 : Arrays.asList(items).indexOf(item);
        assertTrue("no item " + item + " in " + Arrays.toString(items), i >= 0);
        shadowOf(d).clickOnItem(i);
        idle();
    }

    /** Types into the latest input dialog and confirms it. */
    void type(String text) {
        AlertDialog d = latest();
        EditText input = (EditText) find(d.getWindow().getDecorView(), (EditText) null);
        input.setText(text);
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
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
    }

    /** Answers the save-document picker with a content Uri backed by a file; gives what was written. */
    String sendDocument() throws Exception {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        File f = File.createTempFile("doc", ".json");
        Uri uri = Uri.parse("content://docs/" + f.getName());
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(f);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Answers the document picker the activity started with a content Uri backed by a file. */
    void receiveDocument(String content) throws Exception {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        File f = File.createTempFile("doc", ".json");
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.parse("content://docs/" + f.getName());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(f);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }
}
