/*
 * Tests the reader's outside entry points: broadcasts sent by other apps, the companion app's
 * settings row, and the companion-rule and live-mode actions run as gestures would run them. Each
 * test connects the service through Harness. It then either turns on the "allow_external" setting
 * or installs CompanionApp, whose last install argument decides whether the link is granted, as
 * the screen text and the live-toggle refusal show. The helpers send and run both end by settling,
 * so the assertions see the speech only after the queued work has been carried out.
 * Harness.spoken() is the record of everything the text-to-speech engine was given.
 */
package com.bralavan.screenreader.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityGestureEvent;
import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.Harness;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.Screens;

import companion.CompanionApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InteropTest extends Screens {

    /** Sends an ordered broadcast to the app's InteropReceiver as another app would; returns its result code. */
    private static int send(ReaderService service, Intent intent) {
        // A one-element array, because the anonymous receiver cannot assign a local variable; it
        // stays -1 if the final receiver never runs before settling ends.
        int[] code = {-1};
        // An ordered broadcast with a final receiver: the app's own receiver sets the result code
        // first, and this last receiver reads it back with getResultCode; the initial code is 0.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        // Delivery runs on the main looper, so both receivers and any speech they start only
        // happen once settling drains it.
        Harness.settle(service);
        return code[0];
    }

    /** Runs an action as a gesture would, through the core and the action thread. */
    private static void run(ReaderService service, String json) {
        // The core hands the action to the service, which carries it out on the gesture helper's
        // handler thread, so nothing is spoken until settleActions drains that thread.
        Core.run(json, false);
        settleActions(service);
    }

    /** Runs what the action thread and the service have queued. */
    private static void settleActions(ReaderService service) {
        // Each round drains the action thread's looper and then the service. Three rounds cover
        // work that one side queues for the other, such as the companion's reply arriving after
        // the rule was sent.
        for (int i = 0; i < 3; i++) {
            shadowOf(service.gestureHelper.handler.getLooper()).idle();
            Harness.settle(service);
        }
    }

    private static ReaderService connectWithExternal() {
        ReaderService service = Harness.connect();
        // The setting is set after connecting; refusedWhenExternalControlOffOrServiceStopped shows
        // that without it a SPEAK broadcast answers 2 and says nothing.
        Core.INSTANCE.set("allow_external", "1");
        return service;
    }

    @Test
    public void speakBroadcastSpeaksItsText() {
        ReaderService service = connectWithExternal();
        // A result code of 1 means the text was accepted. "queue" false makes the engine flush
        // what it was saying.
        int code = send(service, new Intent("com.bralavan.screenreader.action.SPEAK").putExtra("text", "Hello from outside").putExtra("queue", false));
        assertEquals(1, code);
        assertTrue(Harness.spoken().contains("Hello from outside"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        // The second intent has no "queue" extra and is queued with QUEUE_ADD, so adding to the
        // queue is the default.
        assertEquals(1, send(service, new Intent("com.bralavan.screenreader.action.SPEAK").putExtra("text", "And then this")));
        assertEquals("And then this", shadowOf(tts).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
    }

    @Test
    public void readerBroadcastRunsTheNamedAction() {
        ReaderService service = connectWithExternal();
        // Something is spoken first so READER_REPEAT has an utterance to repeat; a count of 2
        // proves the repeat said it again rather than saying other text.
        Core.speak("Last words", false, false);
        Harness.settle(service);
        assertEquals(1, send(service, new Intent("com.bralavan.screenreader.action.READER").putExtra("action", "READER_REPEAT")));
        List<String> said = Harness.spoken();
        assertEquals("Last words", said.get(said.size() - 1));
        assertEquals(2, said.stream().filter("Last words"::equals).count());
        // An action name the reader does not know answers 5 and runs nothing.
        assertEquals(5, send(service, new Intent("com.bralavan.screenreader.action.READER").putExtra("action", "NO_SUCH_ACTION")));
    }

    @Test
    public void refusedWhenExternalControlOffOrServiceStopped() {
        ReaderService service = Harness.connect();
        Intent speak = new Intent("com.bralavan.screenreader.action.SPEAK").putExtra("text", "Not for you");
        // With external control still off, the receiver answers 2.
        assertEquals(2, send(service, speak));
        Core.INSTANCE.set("allow_external", "1");
        // External control is now on, but the service is gone, which answers 3: a stopped service
        // is reported apart from a refusal. Null is passed because the destroyed service is not
        // settled.
        service.onDestroy();
        assertEquals(3, send(null, speak));
        assertTrue(!Harness.spoken().contains("Not for you"));
    }

    @Test
    public void companionScreenShowsEditionAndLinkAndOpensIt() {
        Harness.cleanCore();
        // The link is not granted, so the companion row reads "Link permission not granted.";
        // clicking that exact row text must still open the companion package.
        CompanionApp.install(RuntimeEnvironment.getApplication(), "2.4", 120, false);
        launch().openScreen("fmd");
        idle();
        click("Installed: Full 2.4. Link permission not granted.");
        assertEquals(CompanionApp.PKG, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void companionRulePickedForAGestureIsSentByThatGesture() throws Exception {
        ReaderService service = Harness.connect();
        CompanionApp companion = CompanionApp.install(service, "2.4", 120, true);
        companion.addRule("Lights on", true);
        long quiet = companion.addRule("Quiet hours", true);
        // Walks the settings screens by their titles to the editor of the swipe-left gesture.
        launch("Gestures", "One-finger swipes", "Swipe left");
        pick("Add action");
        pick("Reader");
        pick("Run companion rule");
        waitForDialog("Companion rule");
        // The picker lists the companion's rules in the order they were added.
        assertEquals(Arrays.asList("Lights on", "Quiet hours"), items());
        pick("Quiet hours");
        // The chosen rule becomes the first action of swipe_left: its name in param, its id in
        // value and the companion package in mode.
        JSONObject o = new JSONArray(Core.gestureActions("swipe_left")).getJSONObject(0);
        assertEquals("READER_FMD_RULE", o.getString("type"));
        assertEquals("Quiet hours", o.getString("param"));
        assertEquals(quiet, o.getLong("value"));
        assertEquals(CompanionApp.PKG, o.getString("mode"));
        // Performing the swipe runs the stored action on the action thread; the companion records
        // the ids it was asked to run in ran.
        service.onGesture(new AccessibilityGestureEvent(AccessibilityService.GESTURE_SWIPE_LEFT, 0, new ArrayList<>()));
        settleActions(service);
        assertEquals(Arrays.asList(quiet), companion.ran);
        assertTrue(Harness.spoken().contains("Rule Quiet hours started"));
    }

    @Test
    public void runningARuleSendsItAndSpeaksTheOutcome() {
        ReaderService service = Harness.connect();
        CompanionApp companion = CompanionApp.install(service, "2.4", 120, true);
        long id = companion.addRule("Lights on", true);
        // An empty mode still reaches the installed companion.
        run(service, "{\"type\":\"READER_FMD_RULE\",\"param\":\"Lights on\",\"value\":" + id + ",\"mode\":\"\"}");
        assertEquals(Arrays.asList(id), companion.ran);
        assertTrue(Harness.spoken().contains("Rule Lights on started"));
        // A rule the companion does not have gets a spoken refusal that uses the name from param.
        run(service, "{\"type\":\"READER_FMD_RULE\",\"param\":\"Gone\",\"value\":9,\"mode\":\"com.gesturecommander.app\"}");
        assertTrue(Harness.spoken().contains("Rule Gone not found"));
    }

    @Test
    public void ruleRunTimesOutWhenTheCompanionDoesNotAnswer() {
        ReaderService service = Harness.connect();
        CompanionApp companion = CompanionApp.install(service, "2.4", 120, true);
        // A frozen companion never replies, so only the reader's own timeout on the main looper
        // can end the wait.
        companion.frozen = true;
        run(service, "{\"type\":\"READER_FMD_RULE\",\"param\":\"Lights on\",\"value\":1,\"mode\":\"\"}");
        // Before the clock moves, no timeout has been spoken.
        assertTrue(!Harness.spoken().contains("Companion app did not answer"));
        // Advancing 2100 ms passes the timeout, so it must be at most 2.1 s; settling then lets
        // the message be spoken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Harness.settle(service);
        assertTrue(Harness.spoken().contains("Companion app did not answer"));
    }

    @Test
    public void liveToggleSwitchesTheCompanionAndSpeaksIt() {
        ReaderService service = Harness.connect();
        CompanionApp companion = CompanionApp.install(service, "2.4", 120, true);
        run(service, "{\"type\":\"FMD_LIVE_TOGGLE\"}");
        assertTrue(companion.live);
        assertTrue(Harness.spoken().contains("Live mode switched"));
    }

    @Test
    public void liveToggleSaysWhyItCannot() {
        ReaderService service = Harness.connect();
        // With no companion installed, the toggle explains why it cannot act.
        run(service, "{\"type\":\"FMD_LIVE_TOGGLE\"}");
        assertTrue(Harness.spoken().contains("Companion app not installed"));
        // Installed but not linked, the toggle refuses and live stays false.
        CompanionApp companion = CompanionApp.install(service, "2.4", 120, false);
        run(service, "{\"type\":\"FMD_LIVE_TOGGLE\"}");
        assertTrue(!companion.live);
        assertTrue(Harness.spoken().contains("Companion app too old or not linked"));
    }
}
