/*
 * Runs one of two deferred audio-focus steps for a SpeechController, chosen by kind. Kind 0
 * requests focus on the controller's channel and records the request and whether it was granted.
 * Any other kind releases focus unless the controller's engine is still speaking. Both paths read
 * and write the controller's shared fields, so the order in which these runnables execute decides
 * whether focus ends up held.
 */
package app.actions;

import android.media.AudioFocusRequest;
import android.speech.tts.TextToSpeech;

public final class DelayedAction implements Runnable {

    public final int kind;

    public final SpeechController owner;

    public DelayedAction(SpeechController speechController, int i) {
        this.kind = i;
        this.owner = speechController;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SpeechController speechController = owner;
                // Skipped on the accessibility channel and when focus is already held, so repeated
                // posts don't stack up requests.
                if (speechController.channel != AudioChannel.ACCESSIBILITY && !speechController.hasFocus) {
                    try {
                        final AudioFocusRequest build = new AudioFocusRequest.Builder(3)
                                .setAudioAttributes(speechController.channel.attributes(true))
                                .setWillPauseWhenDucked(false)
                                .setOnAudioFocusChangeListener(new NoOpFocusListener())
                                .build();
                        // Stored before the request is made, so abandonFocus can later release
                        // this same request.
                        speechController.focusRequest = build;
                        // A result of 1 counts as granted; any other result, or a throw, leaves
                        // hasFocus unchanged or false.
                        speechController.hasFocus = speechController.audioManager.requestAudioFocus(build) == 1;
                    } catch (Throwable ignored) {
                    }
                }
                return;
            default:
                SpeechController lst = this.owner;
                try {
                    final TextToSpeech currentTts = lst.tts;
                    // Focus is kept while the engine is still speaking; if the isSpeaking check
                    // throws, control falls through and focus is released.
                    if (currentTts != null && currentTts.isSpeaking()) return;
                } catch (Throwable ignored) {
                }
                lst.abandonFocus();
                return;
        }

    }
}
