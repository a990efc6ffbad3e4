/*
 * Loads the native core once, guards its key-value configuration behind the ready flag, declares
 * the JNI functions it exports, and carries out the effects it calls back with. load must succeed
 * before call, get and set reach native code; until then they return defaults or do nothing.
 * onEffect acts only while effects is set, and routes each effect kind to a ReaderService
 * component, mostly by posting a task to one of its handlers.
 */
package com.bralavan.screenreader.core

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.actions.ActionTask2
import app.actions.Diagnostics
import app.actions.MessageTask
import app.actions.NodeAccessTask
import app.actions.NodeActionTask
import app.actions.NodeActionTask2
import app.actions.ReaderActionTask
import app.actions.ServiceActionTask
import app.actions.ServiceDelayTask
import app.host.ServiceHost
import app.label.TaskRunner
import com.bralavan.screenreader.service.ReaderService
import java.io.File
import java.nio.ByteBuffer

/** The native core and its JNI surface. */
object Core {
    /**
     * The constant groups below reuse the same small numbers, so a value means something only
     * together with the call or branch it is passed to.
     */
    const val F_HOVER = 1
    const val F_FOCUSED = 2
    const val F_NODE_UPDATE = 3
    const val F_WINDOWS = 4
    const val F_TEXT = 5
    const val F_NOTIFY = 6
    const val F_ANNOUNCE = 7

    const val P_HOVER = 1
    const val P_FOCUSED = 2
    const val P_UPDATE = 3

    const val F_TOUCH = 8

    const val T_EXPLORE = 1
    const val T_CLICK = 2
    const val T_LONG_CLICK = 3
    const val T_DELEGATE = 4
    const val T_EXPLORE_AT = 5
    const val T_GESTURE = 6

    /**
     * These kinds are matched by onEffect, together with EDIT, ACTION, ASK, WEB_NAV and APPLY
     * below.
     */
    const val SPEAK = 1
    const val STOP = 2
    const val EARCON = 3
    const val FOCUS = 4
    const val CLICK = 5
    const val LONG_CLICK = 6
    const val SCROLL = 7
    const val REFRESH = 8
    const val WINDOWS = 9
    const val COPY = 11
    const val OCR = 12
    const val TAP = 13
    const val VIBRATE = 14

    const val P_REFRESH = 0

    /**
     * Event kinds for call; for example, EditionLabel sends EV_NOTIF_READ (14) with a notification
     * id as value.
     */
    const val EV_WEB_NAV_FAILED = 1
    const val EV_SEARCH = 17
    const val EV_PRON_GET = 2
    const val EV_PRON_SET = 3
    const val EV_PRON_TEST = 4
    const val EV_PROFILE_GET = 5
    const val EV_PROFILE_SET = 6
    const val EV_PROFILE_LIST = 7
    const val EV_LABEL_SET = 8
    const val EV_LABELS_GET = 9
    const val EV_LABELS_SET = 10
    const val EV_NOTIF = 11
    const val EV_NOTIF_LIST = 12
    const val EV_NOTIF_CLEAR = 13
    const val EV_NOTIF_READ = 14
    const val EV_SEL = 15
    const val EV_MENU_RUN = 16
    const val EV_SCROLL_RESULT = 18

    /**
     * EDIT shares 18 with EV_SCROLL_RESULT and ASK shares 17 with EV_SEARCH, but effects arrive
     * through onEffect while events leave through ev.
     */
    const val EDIT = 18
    const val ACTION = 10
    const val ASK = 17
    const val WEB_NAV = 16
    const val APPLY = 15
    /** Receives the effects emitted by the core. */
    @Volatile var effects: ServiceHost? = null


    /**
     * Set only by load, to init's result; while false every wrapper below falls back to a default.
     */
    @Volatile var ready = false
        private set

    fun load(c: Context) {
        // After a successful init this returns at once, but after a failed one each call tries
        // loading again.
        if (ready) return
        try {
            // A missing library throws here; the catch logs it and leaves ready false.
            System.loadLibrary("fsr_core")
            // The configuration store lives in the app's private files directory, and init
            // receives its absolute path.
            val store = File(c.filesDir, "fsr_config.json").absolutePath
            ready = init(store)
        } catch (e: Throwable) {
            Log.e("FSR", "native core", e)
        }
    }

    /**
     * Returns null both when the core is not ready and when ev itself returns null.
     */
    fun call(kind: Int, value: Long = 0L, x: Int = 0, s: String? = null): String? =
        if (ready) ev(kind, value, x, s) else null

    fun get(k: String): String = if (ready) cfgGet(k) else ""

    fun set(k: String, v: String) {
        if (ready) cfgSet(k, v)
    }

    /**
     * Flags are stored as "1" and "0"; any other stored value, or an unloaded core, reads as
     * false.
     */
    fun flag(k: String): Boolean = get(k) == "1"

    fun setFlag(k: String, z: Boolean) {
        set(k, if (z) "1" else "0")
    }

    /**
     * Falls back to def for any non-integer value, e.g. "12" gives 12 but "12a" gives def.
     */
    fun int_(k: String, def: Int): Int = get(k).toIntOrNull() ?: def

    // configuration + text
    @JvmStatic external fun cfgGet(key: String): String
    @JvmStatic external fun cfgSet(key: String, value: String)
    @JvmStatic external fun setState(key: Int, value: Int, text: String)
    @JvmStatic external fun content(kind: Int, a: Int, b: Long)
    @JvmStatic external fun text(before: Boolean, text: String?, state: String?, key: Int, count: Int, code: Int)
    @JvmStatic external fun ev(kind: Int, value: Long, x: Int, s: String?): String?
    @JvmStatic external fun touch(moves: ByteBuffer): Long
    @JvmStatic external fun touchSetup(percent: Float)

    @JvmStatic external fun touchTick(now: Long): Long

    // speech timing
    @JvmStatic external fun speechStarted(gen: Int)

    @JvmStatic external fun speechTiming(genMs: Long, pauseMs: Long, countsMs: Long)

    @JvmStatic external fun setStrings(json: String)
    @JvmStatic external fun ocrPreprocess(argb: IntArray)
    @JvmStatic external fun ocrUpscale(w: Int, h: Int, wide: Boolean): Float
    @JvmStatic external fun ocrResult(gen: Int, x: Long, words: IntArray, eols: BooleanArray, probe: String)
    @JvmStatic external fun gestureNames(): String
    @JvmStatic external fun gestureActions(set: String): String
    @JvmStatic external fun resetGesture(set: String)
    @JvmStatic external fun setGestureActions(set: String, actions: String): Boolean

    // sensors
    @JvmStatic external fun usesSensors(): Boolean
    @JvmStatic external fun gravity(ax: Float, ay: Float, az: Float)

    // gesture recognition
    @JvmStatic external fun gesture(points: Int): Boolean
    @JvmStatic external fun setScreen(width: Int, height: Int)

    // signals
    @JvmStatic external fun filter(kind: Int, a: Int, b: Int, c: Int, d: Long): Int
    @JvmStatic external fun filterBatch(buf: ByteBuffer, n: Int)
    @JvmStatic external fun nodes(windows: Int, focus: Int, toolbar: Boolean, out: ByteBuffer, cap: Int, lab: ByteBuffer, lcap: Int)
    @JvmStatic external fun windows(priority: IntArray, focused: String)

    @JvmStatic external fun run(key: String, delegate: Boolean): Boolean
    @JvmStatic external fun runNamed(name: String): Boolean
    @JvmStatic external fun speak(msg: String, intr: Boolean, ges: Boolean)
    @JvmStatic external fun evalConds(spec: String): Boolean
    @JvmStatic external fun silentByDefault(ev: Int): Boolean
    @JvmStatic external fun toneWav(key: Int): ByteArray?
    @JvmStatic external fun assignedCounts(): IntArray
    @JvmStatic external fun stringKeys(): String
    @JvmStatic external fun stats(): String
    @JvmStatic external fun init(path: String): Boolean

    /**
     * Carries out an effect emitted by the core.
     */
    @JvmStatic
    fun onEffect(kind: Int, h: Long, a: Int, b: Int, s: String?) {
        // Effects that arrive while no host is set are dropped.
        val host = effects ?: return
        // Any host other than a ReaderService makes this cast throw.
        val service = host as ReaderService
        // Kinds with no branch are ignored.
        when (kind) {
            COPY -> s?.let {
                service.mainHandler.post(TaskRunner(service, it, 5))
            }

            SPEAK -> s?.let {
                if (a == 0) Diagnostics.logSpeech()
                // h packs two ints, low half first and high half second; e.g. h =
                // 0x0000000300000007 passes 7 then 3. a == 0 also logs the speech and sets the
                // second argument to true.
                service.speech.speak(it, a == 0, b, h.toInt(), (h ushr 32).toInt())
            }

            STOP -> service.speech.stop()

            EARCON -> service.sounds.play(a, false)

            // Does nothing while worker is null; any nonzero a becomes true.
            FOCUS ->
                service.worker?.move(h, a != 0)

            // kind itself is passed on so that the task can tell a click from a long click.
            CLICK, LONG_CLICK ->
                service.walker.post(NodeAccessTask(service, h, kind, 0))

            // Scrolls go to fx, not walker, with a as the task's argument.
            SCROLL ->
                service.fx.post(NodeAccessTask(service, h, a, 1))

            // Unlike most branches, this runs on the calling thread.
            REFRESH ->
                service.queueNode(a, b)

            WINDOWS ->
                service.walker.post(ServiceActionTask(service, 3))

            VIBRATE ->
                service.fx.post(ServiceDelayTask(service, a, 2))

            // s holds four space-separated rectangle coordinates; only one recognition runs at a time
            OCR -> if (s != null) {
                val ocr = service.ocr
                // Below API 30 the request is answered at once with -2 and empty results.
                if (Build.VERSION.SDK_INT < 30) {
                    ocrResult(-2, h, IntArray(0), BooleanArray(0), "")
                } else if (ocr.busy) {
                    // While a recognition is running, a new request gets -3 unless a is 2, in
                    // which case it is dropped without a reply.
                    if (a != 2) ocrResult(-3, h, IntArray(0), BooleanArray(0), "")
                } else {
                    // Tokens that are not integers are skipped; anything other than exactly four
                    // numbers starts nothing and reports nothing.
                    val coords = s.split(' ').mapNotNull { it.toIntOrNull() }
                    if (coords.size == 4) {
                        ocr.busy = true
                        val rect = Rect(coords[0], coords[1], coords[2], coords[3])
                        // Keeps at least 400 ms after ocr.startTime; e.g. 150 ms elapsed gives a
                        // 250 ms delay, while 500 ms elapsed gives -100, clamped to 0.
                        val wait = 400 - (SystemClock.uptimeMillis() - ocr.startTime)
                        ocr.handler.postDelayed(ActionTask2(ocr, a, h, rect, 0), if (wait >= 0L) wait else 0L)
                    }
                }
            }

            TAP -> {
                service.mainHandler.post(ReaderActionTask(service, a, b, 4))
            }

            // s is passed on even when null.
            EDIT ->
                service.walker.post(NodeActionTask2(service, h, a, b, s))

            // Values of a other than 1 and 2 do nothing.
            APPLY ->
                if (a == 1) {
                    service.speech.applySettings()
                } else if (a == 2) {
                    service.walker.post(ServiceActionTask(service, 0))
                }

            // A null s posts nothing.
            ACTION -> s?.let {
                val actions = service.gestureHelper
                actions.handler.post(MessageTask(actions, it, 0))
            }

            WEB_NAV -> service.walker.post(NodeActionTask(service, h, a, b))

            // s may be null here, unlike COPY and ACTION.
            ASK -> service.mainHandler.post(ActionTask2(service, a, h, s, 2))
        }
    }
}
