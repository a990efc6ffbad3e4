/*
 * Test helpers that find views by their exact shown text, tap them as a user would, and answer the
 * dialogs and document pickers the settings activity opens. launch must run first, since it sets
 * the activity field that shown, click and answerDocument read. Every tapping helper ends by
 * idling the main looper, so posted work and new screens are in place before the next step.
 * Dialogs are reached through Robolectric's latest alert dialog, so pick, type and okButton always
 * act on the most recently shown one.
 */
package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test helper: drives the settings activity like a user, by the texts of its rows and dialogs. Tests extend it. */
public class Screens {
    /**
     * Set by launch or by a test; a test that recreates the activity must reassign it, or the
     * helpers keep acting on the old instance.
     */
    public MainActivity activity;

    /** Starts the activity and taps the rows named, one screen after another. */
    public MainActivity launch(String... rows) {
        // setup() creates, starts and resumes the activity, so the first screen is laid out before
        // any row is tapped.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String r : rows) click(r);
        return activity;
    }

    public static void idle() {
        // Runs the main-looper tasks due now; delayed tasks need idleFor, as the sound test does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last view showing text (a switch comes after the screen title of the same text). */
    public static View find(View v, String text) {
        // Every later match in the walk replaces an earlier one, so the last view showing the text
        // wins; the match is exact, and "Mail" does not find "Mail: Lunch at noon".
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

    /** The first view of that type. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Depth-first with the view checked before its children, so the outermost first match is
        // returned.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = find(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Every text shown under v, in order. */
    public static List<String> texts(View v, List<String> out) {
        // Used for failure messages, so a missing row lists everything that was on screen.
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    public boolean shown(String text) {
        // Searches the whole window, so text in the title bar also counts as shown.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    public void assertShown(String... texts) {
        for (String t : texts) assertTrue("not shown: " + t, shown(t));
    }

    /** Taps the row, list row or switch showing text. */
    public void click(String text) {
        // Only the content area is searched, so the title bar's copy of a screen name is never
        // tapped.
        View v = find(activity.findViewById(android.R.id.content), text);
        assertNotNull("no row " + text + " in " + texts(activity.getWindow().getDecorView(), new ArrayList<>()), v);
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        // The climb above stops at the first clickable ancestor or at a direct child of a list; a
        // list row is tapped through performItemClick, with its position as both position and id,
        // so the list's item listener fires.
        if (v.getParent() instanceof AdapterView) {
            AdapterView list = (AdapterView) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, pos);
        } else {
            v.performClick();
        }
        idle();
    }

    public static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The entries of the latest list dialog. */
    public static List<String> items() {
        List<String> out = new ArrayList<>();
        CharSequence[] items = shadowOf(latest()).getItems();
        // A dialog without an item list gives an empty list rather than failing here.
        if (items != null) for (CharSequence c : items) out.add(c.toString());
        return out;
    }

    /** Taps the entry of the latest list dialog. */
    public static void pick(String item) {
        // Matched by exact item text; the first match is tapped.
        int i = items().indexOf(item);
        assertTrue("no item " + item + " in " + items(), i >= 0);
        shadowOf(latest()).clickOnItem(i);
        idle();
    }

    public static EditText input() {
        // The first EditText in the latest dialog, so a dialog with two fields only ever reaches
        // the first.
        return find(latest().getWindow().getDecorView(), EditText.class);
    }

    /** Types into the latest input dialog and confirms it. */
    public static void type(String text) {
        input().setText(text);
        // Confirms at once, so each call answers one input dialog.
        okButton();
    }

    public static void okButton() {
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the app list, which is gathered off the main thread. */
    public static void waitForDialog(String title) {
        // Up to 1000 rounds of idle and a 10 ms sleep, about ten seconds, so the background thread
        // gets time to post the dialog.
        for (int i = 0; i < 1000; i++) {
            idle();
            AlertDialog d = latest();
            if (d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait quietly, without the assertion error.
                return;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Answers the document picker the activity started with a content Uri that reads content; gives what was written there. */
    public String answerDocument(String action, byte[] content) {
        // Takes the next for-result start from the activity's queue, so call it once per picker
        // opened, in order.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        // Built from the intent's hash code; the same Uri gets both an input and an output stream,
        // so one helper serves both opening and creating documents.
        Uri uri = Uri.parse("content://docs/" + asked.hashCode());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, written);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // Nothing is written for an open picker, which gives an empty string.
        return written.toString(StandardCharsets.UTF_8);
    }

    /** Adds a pronunciation dictionary entry through Verbosity → Pronunciation. */
    public void addDictionaryEntry(String from, String to) {
        click("Verbosity");
        click("Pronunciation");
        click("Pronunciation dictionary");
        click("Add entry");
        type(from);
        type(to);
        // The two inputs are asked in turn; a final okButton confirms whatever dialog is left
        // showing.
        okButton();
    }

    /** Installs the app and adds a profile for it through App profiles → Add profile. */
    public void addProfile(String pkg, String label) {
        installApp(pkg, label);
        click("App profiles");
        click("Add profile");
        // The app chooser list is gathered off the main thread, hence the wait before pick.
        waitForDialog("Choose app");
        pick(label);
    }

    /** Installs an app with a launcher activity, as the user's phone has it. */
    public static void installApp(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        // The label is set on both the application and its launcher activity, so lists built from
        // either one show it.
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // addActivityIfNotPresent returns the activity's info, whose label is set in place.
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the app show up in a launcher-intent query.
        pm.addIntentFilterForActivity(main, f);
    }
}
