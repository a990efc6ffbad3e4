/*
 * Worker-thread side of SpeechController: message 1 unpacks a speak request, hands it to the
 * engine in one or two parts and records timing, while message 2 stops the engine.
 */
package app.actions

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.bralavan.screenreader.core.Core

class SpeechHandler(
    val speechController: SpeechController,
    looper: Looper,
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            1 -> {
                val text = msg.obj as String
                val f = msg.arg1
                val stop = (f and 1) != 0
                // Reverses the packing in speak; e.g. 262155 gives stop true, queue 5, voice 2.
                val queue = f ushr 1 and 65535
                val voice = f ushr 17 and 15
                val query = msg.arg2
                val engine = speechController.tts
                // A missing engine drops the request silently.
                if (engine == null) return
                val queueWait =
                    System.nanoTime() -
                        speechController.timestamps[speechController.queued - 1 and 63]
                // Only the "auto" setting follows per-request hints: 1 Arabic, 2 English, any
                // other value keeps the current language.
                if (speechController.langSetting == "auto") {
                    when (
                        voice
                    ) {
                        1 -> speechController.setLang(engine, "ar")
                        2 -> speechController.setLang(engine, "en")
                    }
                }
                try {
                    val id = if (query > 0) "r$query" else "u"
                    // 0 and 1 are TextToSpeech's QUEUE_FLUSH and QUEUE_ADD.
                    val waw = if (stop) 0 else 1
                    val t4 = System.nanoTime()
                    // The text is split only at an offset strictly inside it; e.g. "Hello world"
                    // at 5 speaks "Hello" under id, then queues " world" under "u", while an
                    // offset of 0 or past the end speaks the whole text once.
                    if (speechController.splitSpeech && queue in 1 until text.length) {
                        engine.speak(
                            text.substring(
                                0,
                                queue,
                            ),
                            waw,
                            speechController.streamParams,
                            id,
                        )
                        engine.speak(
                            text.substring(
                                queue,
                            ),
                            1,
                            speechController.streamParams,
                            "u",
                        )
                    } else {
                        engine.speak(text, waw, speechController.streamParams, id)
                    }
                    speechController.lastSpokenAt = System.nanoTime()
                    val engineMs = (speechController.lastSpokenAt - t4) / 1000
                    val waitMs = queueWait.coerceAtLeast(0L) / 1000
                    Core.speechTiming(engineMs, waitMs, -1L)
                    // Only flushing requests are recorded in Diagnostics.
                    if (stop) {
                        Diagnostics.recordSpeechTiming(engineMs, waitMs)
                    }
                } catch (t: Throwable) {
                    Log.w("FSR.Speech", "speak", t)
                }
            }

            2 -> {
                try {
                    speechController.tts?.stop()
                } catch (_: Throwable) {
                }
            }
        }
    }
}
