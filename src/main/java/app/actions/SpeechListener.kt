/*
 * Ties TTS progress to audio focus: each utterance start requests focus, and each finish or error
 * releases it. Tracked requests also report their number to Core.
 */
package app.actions

import android.speech.tts.UtteranceProgressListener
import com.bralavan.screenreader.core.Core

// Utterance ids are "r<n>" for request n, "u" for untracked text and "w" for silence.
class SpeechListener(val speechController: SpeechController) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        if (utteranceId != null && utteranceId.startsWith("r")) {
            // "r12" reports 12; an id whose remainder is not a number reports nothing.
            utteranceId.substring(1).toIntOrNull()?.let { Core.speechStarted(it) }
        }
        speechController.requestFocusTask.run()
    }

    override fun onDone(utteranceId: String?) {
        speechController.releaseFocusTask.run()
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        speechController.releaseFocusTask.run()
    }
}
