/*
 * Settings-screen tests that also check how the running reader service reacts: the service is
 * connected through Harness before the activity starts, rows are driven through Screens, and the
 * service's speech, sound and log state is then read. Values are checked both in Core.INSTANCE and
 * in Robolectric shadows of TextToSpeech, SoundPool, the package manager and the loopers.
 * Service-side effects often need Harness.settle or an idle of the matching looper before they can
 * be seen.
 */
package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.SeekBar;

import app.actions.Diagnostics;
import app.actions.EarconPlayer;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.Harness;
import com.bralavan.screenreader.service.ReaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The language, speech, sounds, advanced and about screens, driven through their rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends Screens {
    /**
     * Connected fresh before each test; tests read its speech and sounds fields directly.
     */
    ReaderService service;

    @Before
    public void start() {
        service = Harness.connect();
    }

    /** The texts of each row of the list screen. */
    private List<List<String>> listRows() {
        // Each row view is built from the adapter without a recycled view, so rows scrolled off
        // screen are read too.
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list), new ArrayList<>()));
        return rows;
    }

    @Test
    public void choosingALanguageRecreatesTheScreenInIt() {
        // The controller is kept so that c.get() returns the new instance once the language change
        // recreates the activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = activity = c.get();
        click("Advanced");
        click("App language");
        List<List<String>> rows = listRows();
        assertEquals(21, rows.size());
        // Row 0 is System language, marked Selected because no language is stored yet.
        assertEquals(Arrays.asList("System language", "Selected"), rows.get(0));
        click("Arabic");
        assertEquals("ar", Core.INSTANCE.get("app_locale"));
        // Reassigned because the recreated activity is a new object; the helpers would otherwise
        // act on the destroyed one.
        activity = c.get();
        assertNotSame(a, activity);
        assertEquals("ar", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Arabic switches the layout to right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getResources().getConfiguration().getLayoutDirection());
        assertTrue(shown("App language"));
    }

    @Test
    public void movingTheRateSliderSetsTheServiceEngineRate() {
        launch("Speech");
        SeekBar rate = find(activity.getWindow().getDecorView(), SeekBar.class);
        Bundle arg = new Bundle();
        // Set through the accessibility set-progress action, as a screen-reader user would;
        // progress 30 must come out as a stored rate of 200.
        arg.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 30);
        rate.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, arg);
        assertEquals("200", Core.INSTANCE.get("speech_rate"));
        assertTrue(shown("Speech rate 200%"));
        // Read by reflection from the mParams field of the service's TextToSpeech object; 200
        // there matches the stored "200".
        Bundle params = ReflectionHelpers.getField(service.speech.tts, "mParams");
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void choosingAnEngineStoresItAndRestartsTheServiceOnIt() {
        ComponentName engine = new ComponentName("org.example.tts", "org.example.tts.Engine");
        ServiceInfo info = shadowOf(service.getPackageManager()).addServiceIfNotPresent(engine);
        info.nonLocalizedLabel = "Example TTS";
        shadowOf(service.getPackageManager()).addOrUpdateService(info);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered as a service with the TTS intent filter, so a query for speech engines finds
        // it under the label Example TTS.
        shadowOf(service.getPackageManager()).addIntentFilterForService(engine, filter);
        launch("Speech");
        // Completes the activity's TextToSpeech setup by firing its init listener with SUCCESS
        // before the engine row is used.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        click("Speech engine");
        pick("Example TTS");
        assertEquals("org.example.tts", Core.INSTANCE.get("speech_engine"));
        // The running service switched engines, not only the stored setting.
        assertEquals("org.example.tts", service.speech.getEngine());
        assertTrue(shown("Example TTS"));
    }

    @Test
    public void testPhraseIsSpokenThroughTheRunningService() {
        launch("Speech", "Test speech");
        // The request passes from the activity to the service; settle handles it, then the speech
        // thread's looper is idled so the utterance reaches the shadow TextToSpeech.
        Harness.settle(service);
        shadowOf(service.speech.getThread().getLooper()).idle();
        assertEquals(Arrays.asList("This is a test of the speech settings."), shadowOf(service.speech.tts).getSpokenTextList());
    }

    @Test
    public void silentSoundIsStoredShownAndMutedInTheService() {
        launch("Sounds", "Focus");
        pick("Change sound");
        pick("Silent");
        // Index 0 of soundNames is the sound behind the Focus row; its source key is ec_src_ plus
        // that name.
        assertEquals("silent", Core.INSTANCE.get("ec_src_" + EarconPlayer.soundNames[0]));
        assertTrue(shown("Silent, Volume 100%"));
        Harness.settle(service);
        assertTrue(service.sounds.muted[0]);
    }

    @Test
    public void importedSoundFileIsCopiedAndPlayedByTheService() throws Exception {
        launch("Sounds", "Focus");
        pick("Change sound");
        pick("Choose audio file");
        // The copy made by the service must match these 400 bytes exactly.
        byte[] wav = new byte[400];
        wav[0] = 'R';
        answerDocument(Intent.ACTION_OPEN_DOCUMENT, wav);
        // The copy runs on the activity's executor; shutting it down and awaiting termination
        // waits for that work, and the idle after it runs what was posted back to the main thread.
        activity.executor.shutdown();
        assertTrue(activity.executor.awaitTermination(60, TimeUnit.SECONDS));
        idle();
        File copy = new File(service.sounds.customDir, EarconPlayer.soundNames[0]);
        assertTrue(Arrays.equals(wav, Files.readAllBytes(copy.toPath())));
        assertEquals("file", Core.INSTANCE.get("ec_src_" + EarconPlayer.soundNames[0]));
        Harness.settle(service);
        // Tells the shadow SoundPool that the copied path loaded; idleFor then runs main-looper
        // work delayed by up to 300 ms, so the play can happen.
        shadowOf(service.sounds.pool).notifyPathLoaded(copy.getAbsolutePath(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(service.sounds.pool).wasPathPlayed(copy.getAbsolutePath()));
    }

    @Test
    public void stallLogIsSharedThenCleared() throws Exception {
        // Written directly, so Share stall log has text to send.
        Files.write(Diagnostics.logFile.toPath(), "stall 1200 ms in walker".getBytes());
        launch("About", "Share stall log");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the share intent is carried in its EXTRA_INTENT.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // endsWith allows other text to come before the log content.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("stall 1200 ms in walker"));
        click("Clear stall log");
        // Clearing runs on the log handler's looper, which is idled by hand before the file is
        // checked.
        shadowOf(((Handler) Diagnostics.logHandler.getValue()).getLooper()).idle();
        assertFalse(Diagnostics.logFile.exists());
        assertEquals("Stall log cleared", ShadowToast.getTextOfLatestToast());
    }
}
