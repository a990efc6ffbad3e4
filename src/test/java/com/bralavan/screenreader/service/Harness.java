package com.bralavan.screenreader.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.bralavan.screenreader.core.Core;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Test helper: a connected ReaderService on a clean core store, and what it has said. */
public final class Harness {
    private Harness() {}

    /** Starts the core on a new store file, so each test begins with no settings. */
    public static void cleanCore() {
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fsr_config.json");
        store.delete();
        Core.init(store.getPath());
    }

    /** Creates and connects the service as Android does when it is switched on. */
    public static ReaderService connect() {
        cleanCore();
        ReaderService service = Robolectric.buildService(ReaderService.class).create().get();
        service.onServiceConnected();
        settle(service);
        return service;
    }

    /** Runs what the main looper and the service's walker and effect threads have queued. */
    public static void settle(ReaderService service) {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (service != null) {
                shadowOf(service.walkerThread.getLooper()).idle();
                shadowOf(service.fxThread.getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Everything the service's text-to-speech engine was asked to speak, in order. */
    public static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<>() : new ArrayList<>(shadowOf(tts).getSpokenTextList());
    }
}
