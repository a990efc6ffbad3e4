package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.actions.Diagnostics;
import app.actions.EarconPlayer;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.Harness;
import com.bralavan.screenreader.service.ReaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The language, speech, sounds, OCR, advanced and about screens, driven through their rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static List<String> shown(Activity a) {
        List<String> t = new ArrayList<>();
        texts(a.getWindow().getDecorView(), t);
        return t;
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || (v instanceof TextView && text.equals(((TextView) v).getText().toString())))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The texts of each row of the list screen. */
    private static List<List<String>> listRows(Activity a) {
        ListView list = find(a.getWindow().getDecorView(), ListView.class, null);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> t = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), t);
            rows.add(t);
        }
        return rows;
    }

    /** Taps the row showing text, as a user would. */
    private static void tap(Activity a, String text) {
        View root = a.getWindow().getDecorView();
        ListView list = find(root, ListView.class, null);
        if (list != null) {
            List<List<String>> rows = listRows(a);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).get(0).equals(text)) {
                    list.performItemClick(null, i, i);
                    idle();
                    return;
                }
            }
        }
        View v = find(root, TextView.class, text);
        assertNotNull("no row " + text + " in " + shown(a), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Picks an item of the dialog on top. */
    private static void pick(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence c : shadowOf(d).getItems()) items.add(c.toString());
        int i = items.indexOf(item);
        assertTrue(item + " not in " + items, i >= 0);
        shadowOf(d).clickOnItem(i);
        idle();
    }

    private static MainActivity open(String... rows) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String r : rows) tap(a, r);
        return a;
    }

    @Test
    public void choosingALanguageRecreatesTheScreenInIt() {
        Harness.connect();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        tap(a, "Advanced");
        tap(a, "App language");
        List<List<String>> rows = listRows(a);
        assertEquals(21, rows.size());
        assertEquals(Arrays.asList("System language", "Selected"), rows.get(0));
        tap(a, "Arabic");
        assertEquals("ar", Core.INSTANCE.get("app_locale"));
        MainActivity b = c.get();
        assertNotSame(a, b);
        assertEquals("ar", b.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, b.getResources().getConfiguration().getLayoutDirection());
        assertTrue(shown(b).contains("App language"));
    }

    @Test
    public void movingTheRateSliderSetsTheServiceEngineRate() {
        ReaderService service = Harness.connect();
        MainActivity a = open("Speech");
        SeekBar rate = find(a.getWindow().getDecorView(), SeekBar.class, null);
        Bundle arg = new Bundle();
        arg.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 30);
        rate.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, arg);
        assertEquals("200", Core.INSTANCE.get("speech_rate"));
        assertTrue(shown(a).contains("Speech rate 200%"));
        Bundle params = ReflectionHelpers.getField(service.speech.tts, "mParams");
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void choosingAnEngineStoresItAndRestartsTheServiceOnIt() {
        ReaderService service = Harness.connect();
        ComponentName engine = new ComponentName("org.example.tts", "org.example.tts.Engine");
        ServiceInfo info = shadowOf(service.getPackageManager()).addServiceIfNotPresent(engine);
        info.nonLocalizedLabel = "Example TTS";
        shadowOf(service.getPackageManager()).addOrUpdateService(info);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(service.getPackageManager()).addIntentFilterForService(engine, filter);
        MainActivity a = open("Speech");
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        tap(a, "Speech engine");
        pick("Example TTS");
        assertEquals("org.example.tts", Core.INSTANCE.get("speech_engine"));
        assertEquals("org.example.tts", service.speech.getEngine());
        assertTrue(shown(a).contains("Example TTS"));
    }

    @Test
    public void testPhraseIsSpokenThroughTheRunningService() {
        ReaderService service = Harness.connect();
        open("Speech", "Test speech");
        Harness.settle(service);
        shadowOf(service.speech.getThread().getLooper()).idle();
        assertEquals(Arrays.asList("This is a test of the speech settings."), shadowOf(service.speech.tts).getSpokenTextList());
    }

    @Test
    public void silentSoundIsStoredShownAndMutedInTheService() {
        ReaderService service = Harness.connect();
        MainActivity a = open("Sounds", "Focus");
        pick("Change sound");
        pick("Silent");
        assertEquals("silent", Core.INSTANCE.get("ec_src_" + EarconPlayer.soundNames[0]));
        assertTrue(shown(a).contains("Silent, Volume 100%"));
        Harness.settle(service);
        assertTrue(service.sounds.muted[0]);
    }

    @Test
    public void importedSoundFileIsCopiedAndPlayedByTheService() throws Exception {
        ReaderService service = Harness.connect();
        MainActivity a = open("Sounds", "Focus");
        pick("Change sound");
        pick("Choose audio file");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri uri = Uri.parse("content://org.example.files/beep.wav");
        byte[] wav = new byte[400];
        wav[0] = 'R';
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(wav));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        a.executor.shutdown();
        a.executor.awaitTermination(5, TimeUnit.SECONDS);
        idle();
        File copy = new File(service.sounds.customDir, EarconPlayer.soundNames[0]);
        assertTrue(Arrays.equals(wav, Files.readAllBytes(copy.toPath())));
        assertEquals("file", Core.INSTANCE.get("ec_src_" + EarconPlayer.soundNames[0]));
        Harness.settle(service);
        shadowOf(service.sounds.pool).notifyPathLoaded(copy.getAbsolutePath(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(service.sounds.pool).wasPathPlayed(copy.getAbsolutePath()));
    }

    @Test
    public void ocrLanguageChoiceIsStoredAndShown() {
        Harness.cleanCore();
        MainActivity a = open("Advanced", "Text recognition", "Text recognition language");
        pick("English");
        assertEquals("eng", Core.INSTANCE.get("ocr_lang"));
        assertTrue(shown(a).contains("English"));
    }

    @Test
    public void externalControlSwitchIsStored() {
        Harness.cleanCore();
        MainActivity a = open("Advanced");
        Switch s = find(a.getWindow().getDecorView(), Switch.class, "Allow other apps to control the reader");
        s.performClick();
        assertTrue(s.isChecked());
        assertTrue(Core.INSTANCE.flag("allow_external"));
    }

    @Test
    public void stallLogIsSharedThenCleared() throws Exception {
        Harness.connect();
        Files.write(Diagnostics.logFile.toPath(), "stall 1200 ms in walker".getBytes());
        MainActivity a = open("About", "Share stall log");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("stall 1200 ms in walker"));
        tap(a, "Clear stall log");
        shadowOf(((Handler) Diagnostics.logHandler.getValue()).getLooper()).idle();
        assertFalse(Diagnostics.logFile.exists());
        assertEquals("Stall log cleared", ShadowToast.getTextOfLatestToast());
    }
}
