/*
 * Owns the text-to-speech engine and a worker thread that calls it: speak and stop pack requests
 * into messages for SpeechHandler, while restart, configure and applySettings build and tune the
 * engine from Core settings. The engine starts asynchronously, so tts can hold an engine that is
 * not ready; text arriving meanwhile waits in pendingText and is sent once the init callback
 * succeeds. Language, channel, stream parameters and the split flag reach the worker through
 * volatile fields. Audio focus is released when the accessibility channel is selected and on
 * shutdown.
 */
package app.actions

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.shizuku.BackgroundTask
import java.util.Locale

class SpeechController(val context: Context) {
    val thread = HandlerThread("fsr-tts", Process.THREAD_PRIORITY_URGENT_DISPLAY)
    val handler: SpeechHandler
    @JvmField
    @Volatile var tts: TextToSpeech? = null
    @JvmField
    @Volatile var ready = false
    @JvmField
    @Volatile var pendingText: String? = null
    @JvmField
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    var focusRequest: AudioFocusRequest? = null
    @JvmField
    @Volatile var hasFocus = false
    // Enqueue times of recent speech requests (a ring of 64) and their count:
    // the worker uses them to report how long a request waited in the queue.
    var queued = 0
    val timestamps = LongArray(64)

    @Volatile var lastSpokenAt = 0L

    @Volatile
    var currentLang = ""

    // Channel the engine speaks on, refreshed by configure.
    @JvmField
    @Volatile
    var channel: AudioChannel = AudioChannel.ACCESSIBILITY
    @Volatile
    var langSetting = "auto"
    var streamParams = Bundle()
    var engine = ""
    @Volatile
    var splitSpeech = true

    /**
     * Runs after the fields above and before those below, so the handler exists before any speak
     * call; a BackgroundTask is the first job posted to the worker.
     */
    init {
        thread.start()
        handler = SpeechHandler(this, thread.looper)
        handler.post(BackgroundTask(1))
    }

    val requestFocusTask = DelayedAction(this, 0)
    val releaseFocusTask = DelayedAction(this, 1)
    val listener = SpeechListener(this)

    fun applySettings() {
        val t = tts ?: return
        // A different engine needs a new instance; restart then configures it in its init
        // callback.
        if (Core.get("speech_engine") != engine) {
            restart()
            return
        }
        try {
            configure(t)
        } catch (t: Throwable) {
            Log.w("FSR.Speech", "apply", t)
        }
    }

    fun configure(t: TextToSpeech) {
        channel = OverlayDialogs.channelByName(Core.get("speech_channel"))
        t.setAudioAttributes(channel.attributes(true))
        streamParams =
            Bundle().apply {
                putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, channel.stream)
            }
        // Rate and pitch are percentages: 150 becomes 1.5f and the default 100 gives 1.0f.
        val rate = Core.int_("speech_rate", 100)
        t.setSpeechRate(rate / 100f)
        val pitch = Core.int_("speech_pitch", 100)
        t.setPitch(pitch / 100f)
        val lang = Core.get("speech_lang").ifBlank { "auto" }
        langSetting = lang
        // Cleared so setLang below always applies the language instead of skipping it as
        // unchanged.
        currentLang = ""
        when (lang) {
            "en" -> setLang(t, "en")
            "ar" -> setLang(t, "ar")
            "system" -> {
                currentLang = "system"
                t.setLanguage(Locale.getDefault())
            }

            else -> {
                setLang(t, if (Locale.getDefault().language ==
                    "ar"
                ) {
                    "ar"
                } else {
                    "en"
                })
            }
        }
        if (channel == AudioChannel.ACCESSIBILITY) abandonFocus()
        splitSpeech = Core.get("speech_split") != "0"
    }

    /**
     * Synchronized so two restarts do not interleave; ready stays false until the new engine
     * reports success, so speak keeps text pending meanwhile.
     */
    @Synchronized
    fun restart() {
        val old = tts
        tts = null
        ready = false
        currentLang = ""
        try {
            old?.shutdown()
        } catch (_: Throwable) {
        }
        val t0 = SystemClock.elapsedRealtime()
        val engineSetting = Core.get("speech_engine")
        engine = engineSetting
        val engineName = engineSetting.ifBlank { null }
        var engine: TextToSpeech? = null
        engine =
            TextToSpeech(
                context.applicationContext,
                { status ->
                    val t = engine ?: return@TextToSpeech
                    Core.speechTiming(SystemClock.elapsedRealtime() - t0, -1L, status.toLong())
                    if (status == TextToSpeech.SUCCESS) {
                        tts = t
                        try {
                            t.setOnUtteranceProgressListener(listener)
                            configure(t)
                            ready = true
                            pendingText?.let { text ->
                                pendingText = null
                                // The pending text goes out as a plain queued request: no flush,
                                // no split offset, no language hint, utterance id "u".
                                handler.sendMessage(Message.obtain(handler, 1, 0, 0, text))
                            }
                        } catch (th: Throwable) {
                            Log.w("FSR.Speech", "configure", th)
                        }
                    }
                },
                engineName,
            )
        // On a failed init this engine stays in tts with ready false, so later speech keeps
        // waiting as pending.
        tts = engine
    }

    // Stops and releases the engine, gives up focus and ends the worker thread.
    fun shutdown() {
        // Drops queued requests before the engine goes away; quitSafely then ends the worker
        // thread.
        handler.removeCallbacksAndMessages(null)
        val t = tts
        tts = null
        ready = false
        try {
            t?.stop()
            t?.shutdown()
        } catch (_: Throwable) {
        }
        abandonFocus()
        thread.quitSafely()
    }

    fun abandonFocus() {
        val f = focusRequest ?: return
        try {
            audioManager.abandonAudioFocusRequest(f)
        } catch (_: Throwable) {
        }
        focusRequest = null
        hasFocus = false
    }

    fun setLang(
        t: TextToSpeech,
        lang: String,
    ) {
        // Skips a repeated language; currentLang is updated even if setLanguage throws.
        if (currentLang == lang) return
        try {
            val loc =
                if (lang == "ar") Locale("ar") else Locale.ENGLISH
            t.setLanguage(loc)
        } catch (_: Throwable) {
        }
        currentLang = lang
    }

    // Hands the text to the worker thread. A flushing request drops the
    // queued ones and goes first. utterance selects the utterance id, queue
    // is the offset where the text may be split, lang the language code used
    // under the "auto" setting. Before the engine is ready the text is kept
    // as pending.
    fun speak(
        text: String,
        stream: Boolean,
        utterance: Int,
        queue: Int,
        lang: Int,
    ) {
        val t = tts
        if (t == null || !ready) {
            pendingText = text
            return
        }
        // Packs arg1 as bit 0 flush, bits 1 to 16 the split offset and bits 17 to 20 the language
        // code; e.g. flush, queue 5, lang 2 give 1 + 10 + 262144 = 262155.
        val f =
            (if (stream) 1 else 0) or
                (queue.coerceIn(0, 65535) shl 1) or
                ((lang and 15) shl 17)
        val msg = Message.obtain(handler, 1, f, utterance, text)
        if (stream) {
            // A flush also cancels queued speech and any delayed stop, then jumps the queue.
            handler.removeMessages(1)
            handler.removeMessages(2)
            handler.sendMessageAtFrontOfQueue(msg)
        } else {
            handler.sendMessage(msg)
        }
        // Records the enqueue time in the 64-slot ring that SpeechHandler reads.
        timestamps[queued and 63] = System.nanoTime()
        queued++
    }

    fun stop() {
        pendingText = null
        // Queued speech is dropped at once; the engine itself is stopped on
        // the worker thread after a short delay.
        handler.removeMessages(1)
        handler.removeMessages(2)
        // Repeated stops within 25 ms collapse into one, since each removes the earlier delayed
        // stop.
        handler.sendMessageDelayed(Message.obtain(handler, 2), 25L)
    }

    // Speaks a silent space under the utterance id "w" on the current stream.
    fun playSilence(
        t: TextToSpeech,
        qMode: Int,
    ) {
        val silenceParams =
            Bundle().apply {
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f)
                putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, channel.stream)
            }
        t.speak(" ", qMode, silenceParams, "w")
    }
}
