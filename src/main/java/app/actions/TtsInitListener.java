/*
 * Finishes SpeechController setup once a TextToSpeech engine reports its init status. It continues
 * only when the engine it was created for is still the controller's current one and the status is
 * 0, so a replaced or failed engine is ignored. It then attaches the progress listener, configures
 * the engine and calls playSilence. Finally it marks the controller ready and speaks any text held
 * back while the engine started.
 */
package app.actions;

import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import kotlin.jvm.internal.Ref.ObjectRef;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final ObjectRef created;

    public final SpeechController owner;

    public TtsInitListener(ObjectRef objectRef, SpeechController speechController, long j) {
        this.created = objectRef;
        this.owner = speechController;
    }

    @Override
    public final void onInit(int i) {
        ObjectRef objectRef = created;
        SpeechController speechController = owner;
        TextToSpeech textToSpeech = (TextToSpeech) objectRef.element;
        // Comparing against speechController.tts drops callbacks from an engine that was replaced
        // while it was starting.
        if (textToSpeech == null || textToSpeech != speechController.tts || i != 0) return;
        try {
            textToSpeech.setOnUtteranceProgressListener(speechController.getListener());
            textToSpeech.getDefaultEngine();
            speechController.configure(textToSpeech);
            speechController.playSilence(textToSpeech, 0);
        } catch (Throwable t) {
            Log.w("FSR.Speech", "setup", t);
        }

        SystemClock.elapsedRealtime();
        // ready is set even if setup threw, so a setup failure does not block later speech.
        speechController.ready = true;
        final String capturedText = speechController.pendingText;
        if (capturedText != null) {
            // Cleared before speaking, so the same pending text is not spoken a second time.
            speechController.pendingText = null;
            speechController.speak(capturedText, true, 0, 0, 0);
        }
    }
}
