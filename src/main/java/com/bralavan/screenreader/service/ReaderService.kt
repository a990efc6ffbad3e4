/*
 * Runs the screen reader as an accessibility service and passes what it sees to Core, which
 * decides what to do with it. Incoming events are first sorted: window and content changes go into
 * the batch buffer of eventBatcher and are flushed on the next display frame, while other events
 * go to Core.filter, whose result code picks how each is handled. Node work runs on the walker
 * thread, where events and window walks fill the shared nodeBuffer and hand it to Core.nodes. Each
 * gesture, via recordActivity, stamps lastActivityTime, and for 250 ms after it lower-priority
 * node and content work is held back and flushed later by flushRunnable. onServiceConnected must
 * create the threads and helpers before anything is posted, and shutdown undoes that setup once.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityGestureEvent
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Choreographer
import android.view.KeyEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

import app.host.ServiceHost

import app.label.TaskRunner

import app.actions.ConcurrentSlotTable
import app.actions.CacheSlot
import app.actions.DeviceActionRunner
import app.actions.DeviceStateMonitor
import app.actions.EarconPlayer
import app.actions.EventBatcher
import app.actions.EventPool
import app.actions.EventReceiver
import app.actions.FocusTracker
import app.actions.NodeActionTask2
import app.actions.NodeFunctionReference
import app.actions.OcrEngine
import app.actions.OverlayDialogs
import app.actions.ReaderActionTask
import app.actions.Diagnostics
import app.actions.ScreenshotUtils
import app.actions.ServiceActionTask
import app.actions.ServiceDelayTask
import app.actions.ServiceLoopTask
import app.actions.SlotTable
import app.actions.SpeechController
import app.actions.TouchForwarder
import app.actions.TouchUtils
import app.actions.TreeSnapshot

import app.screenreader.util.AppUtils

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/**
 * Serves as the accessibility service and as the ServiceHost; the running instance is published in
 * instance only after onServiceConnected has finished its setup.
 */
class ReaderService : AccessibilityService(), ServiceHost {

    companion object {
        /**
         * Set at the end of onServiceConnected and cleared by shutdown, so a non-null value means
         * setup has completed.
         */
        @JvmField
        @Volatile var instance: ReaderService? = null
        @JvmField
        val pressDurations = longArrayOf(60, 130, 220, 330, 470, 620)
        val roleNames = arrayOf("HEADING", "LINK", "BUTTON", "CONTROL", "LIST", "TABLE", "LANDMARK")
        /**
         * Joins the event's text parts with single spaces, for example ["OK", "Cancel"] gives "OK
         * Cancel", and returns null when the joined result is blank; an empty text list falls back
         * to the content description instead.
         */
        fun eventText(event: AccessibilityEvent): String? {
            val texts = event.text
            if (texts.isEmpty()) {
                return event.contentDescription?.toString()
            }
            return buildString {
                texts.forEach { t ->
                    if (isNotEmpty()) append(' ')
                    append(t)
                }
            }.takeIf { it.isNotBlank() }
        }

        @JvmStatic
        fun findNodeAt(node: AccessibilityNodeInfo, x: Int, y: Int, rect: Rect, depth: Int): AccessibilityNodeInfo? {
            if (depth > 64) return null  // recursion depth limit
            node.getBoundsInScreen(rect)
            if (!node.isVisibleToUser || !rect.contains(x, y)) {
                return null
            }
            // Children are tried from last to first, so when children overlap, the later child in
            // the list wins.
            for (i in node.childCount - 1 downTo 0) {
                val child = try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        TouchUtils.getChildNode(node, i)
                    } else {
                        node.getChild(i)
                    }
                } catch (_: Throwable) { null } ?: continue
                findNodeAt(child, x, y, rect, depth + 1)?.let { return it }
            }
            return node
        }
    }

    lateinit var speech: SpeechController
    @get:JvmName("getEarconPlayer")
    lateinit var sounds: EarconPlayer
    lateinit var device: DeviceStateMonitor
    lateinit var gestureHelper: DeviceActionRunner
    lateinit var ocr: OcrEngine
    lateinit var walkerThread: HandlerThread
    lateinit var walker: Handler
    lateinit var fxThread: HandlerThread
    lateinit var fx: Handler
    var worker: FocusTracker? = null
    /**
     * Uptime in milliseconds of the last gesture; queueNode, refreshWindow and processEvent
     * compare against it to hold back work for 250 ms.
     */
    @JvmField
    @Volatile var lastActivityTime = 0L
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Scratch buffer refilled by every walk and by processEvent before its contents are sent to
     * Core.nodes, so these callers must not fill it at the same time.
     */
    @JvmField
    val nodeBuffer = TreeSnapshot()
    /**
     * Holds, per window id, the table of nodes from the last completed walk; findCachedNode reads
     * it and sendWindowList drops entries for windows that have closed.
     */
    @JvmField
    val windowWalks = SlotTable()
    @JvmField
    var lastText: CharSequence? = null
    val eventBatcher = EventBatcher(this)
    @JvmField
    val eventPool = EventPool(this)
    var vibrator: Vibrator? = null
    var ownGestures: TouchForwarder? = null
    @JvmField
    @Volatile var gestureSource = 0  // 0 = system onGesture*, 1 = own engine
    val retryRunnable = ServiceLoopTask(this, 1)
    val configReceiver = EventReceiver(1, this)
    val pendingIntents = LinkedHashMap<Long, PendingIntent>()
    val appLabels = HashMap<String, String>()
    @Volatile var practiceMode = false
    /**
     * Bumped on each gesture; walkWindow hands the value it started with to collectTree together
     * with this counter.
     */
    val generation = AtomicInteger()

    /**
     * Window ids that already have a walk posted, so queueNode posts at most one per window until
     * refreshWindow removes the id.
     */
    val pendingWindowIds = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Node keys held back during the quiet period after a gesture, packed as window id in the high
     * 32 bits and node id in the low 32.
     */
    @JvmField
    val pendingNodeIds = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Content events held back during the quiet period, stored with their window id and event
     * time.
     */
    @JvmField
    val deferredEvents = ConcurrentLinkedDeque<Triple<AccessibilityEvent, Int, Long>>()
    /**
     * Guards flushRunnable so only one delayed flush is posted at a time; queueNode and
     * processEvent both set it with compareAndSet.
     */
    @JvmField
    val flushScheduled = AtomicBoolean(false)
    val flushRunnable = ServiceLoopTask(this, 0)

    override fun onGesture(gestureEvent: AccessibilityGestureEvent): Boolean =
        handleGesture(gestureEvent.gestureId)

    override fun onGesture(gestureId: Int): Boolean = handleGesture(gestureId)

    /** Watches the setting + health and (re)registers the TouchController as needed. */
    fun syncTouchController() {
        if (Build.VERSION.SDK_INT < 34) return
        val wanted = Core.flag("own_gestures")
        val engine = ownGestures
        if (wanted && engine == null) {
            val created = TouchForwarder(this)
            if (created.registerController()) ownGestures = created
            // If registration is denied, stay null.
        } else if (wanted && engine != null && engine.controller == null) {
            if (!engine.registerController()) ownGestures = null
        } else if (!wanted && engine != null) {
            engine.shutdown()
            ownGestures = null
        }
    }

    /** Wraps the base context so the effective locale applies. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppUtils.wrapWithLocale(base))
    }

    /** Engine status line. */
    fun describeStatus(): String {
        val engine = ownGestures
        val available = Build.VERSION.SDK_INT >= 34
        val requested = available && Core.flag("own_gestures")
        // Any failure reading touch exploration is reported as not enabled.
        val touchExploration = try {
            (getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager)
                .isTouchExplorationEnabled
        } catch (_: Throwable) { false }
        val engineText = when {
            !available -> getString(R.string.eng_need14)
            engine?.controller != null ->
                getString(R.string.eng_active,
                    TouchForwarder.eventCount, TouchForwarder.actionCount)
            requested -> getString(R.string.eng_failed, TouchForwarder.lastError.ifEmpty { "?" })
            else -> getString(R.string.eng_off)
        }
        return getString(
            R.string.eng_status_line, engineText,
            getString(if (touchExploration) R.string.eng_yes else R.string.eng_no),
            Build.VERSION.SDK_INT,
        )
    }

    /**
     * When practice mode is off and its flag is not set, only leftover overlay state is cleared
     * and no toggle is sent; in every other case the toggle goes to Core as a PRACTICE_TOGGLE JSON
     * command.
     */
    fun togglePracticeMode() {
        if (!practiceMode && !Core.flag("practice_mode")) {
            // If the pad is still up, drop it.
            OverlayDialogs.overlayLayout?.let { view ->
                try { OverlayDialogs.overlayWindowManager?.removeView(view) } catch (_: Throwable) {}
                OverlayDialogs.overlayLayout = null
                OverlayDialogs.overlayText = null
                OverlayDialogs.overlayWindowManager = null
            }
            return
        }
        Core.run(JSONObject().put("type", "PRACTICE_TOGGLE").toString(), false)
    }

    /** Diagnostics string for the practice pad. */
    fun getPracticeDiagnostics(): String = getString(
        R.string.practice_diag,
        getString(if (gestureSource == 1) R.string.eng_src_own else R.string.eng_src_system),
        TouchForwarder.downX, TouchForwarder.downY,
        screenWidth, screenHeight,
    )

    @Volatile var screenWidth = 0
    @Volatile var screenHeight = 0

    /** System gesture callback: reports the gesture that actually reached this process. */
    fun handleGesture(gestureId: Int): Boolean {
        if (!Core.ready) return false
        gestureSource = 0
        val engine = ownGestures
        Log.i("FSR-TIC", "system onGesture id=$gestureId (own engine registered=${engine?.controller != null})")
        speech.stop()
        recordActivity()
        device.refreshState()
        return Core.gesture(gestureId)
    }

    /**
     * Looks up a node from the last walk of the window in the key's high 32 bits. The table uses
     * open addressing with linear probing; its length must be a power of two for the mask, and a 0
     * key marks an empty slot that ends the search. With length 8, mask is 7, and a hash of 13
     * starts at slot 5 and then tries 6, 7, 0 and so on.
     */
    fun findCachedNode(cacheKey: Long): AccessibilityNodeInfo? {
        val slot = windowWalks.findMap((cacheKey shr 32).toInt()) ?: return null
        val keys = slot.keys
        val values = slot.values
        // Key and value arrays of different lengths cannot be matched by index, so the lookup
        // gives up.
        if (values.length() != keys.length()) return null
        val mask = keys.length() - 1
        var idx = OverlayDialogs.mixHash(cacheKey) and mask
        // Probing is capped at one full pass, so a table with no empty slot still ends the search.
        repeat(keys.length()) {
            when (keys[idx]) {
                cacheKey -> return values[idx] as AccessibilityNodeInfo?
                0L -> return null
                else -> idx = idx + 1 and mask
            }
        }
        return null
    }

    /**
     * Starts a new 250 ms quiet period and moves generation forward, which walkWindow passes to
     * collectTree.
     */
    fun recordActivity() {
        lastActivityTime = SystemClock.uptimeMillis()
        generation.incrementAndGet()
        Diagnostics.recordActivity()
    }

    /**
     * Copies the event so it can be used later on the walker thread after this callback has
     * returned.
     */
    fun dispatchEvent(event: AccessibilityEvent, eventType: Int) {
        val copy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ScreenshotUtils.copyEvent(event)
        } else {
            @Suppress("DEPRECATION")
            AccessibilityEvent.obtain(event)
        }
        enqueueEvent(copy, event.windowId, event.eventTime, eventType)
    }

    /**
     * Uses a pooled task when one is free and allocates a new task only when the pool is
     * exhausted; either way the event is processed on the walker thread.
     */
    fun enqueueEvent(event: AccessibilityEvent, windowId: Int, timestamp: Long, extra: Int) {
        val slot = eventPool.acquire()
        if (slot == null) {
            walker.post(NodeActionTask2(this, event, windowId, timestamp, extra))
            return
        }
        slot.event = event
        slot.windowId = windowId
        slot.timestamp = timestamp
        slot.extra = extra
        walker.post(slot)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (!Core.ready) return
        val eventType = event.eventType
        if (eventType == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START) {
            speech.stop()
        }
        // txKey mixes the first text, the class name and the content description into one Int,
        // with overflow wrapping; the batch buffer uses it to spot duplicates.
        val textList = event.text
        val textHash = if (textList.isNotEmpty()) {
            (textList[0]?.hashCode() ?: 0)
        } else 0
        val className = event.className?.hashCode() ?: 0
        val txKey = textHash * 17 + className * 31 + (event.contentDescription?.hashCode() ?: 0)

        if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
            val label = event.text.firstOrNull()?.toString() ?: ""
            Core.call(15, event.windowId.toLong(), event.fromIndex,
                "${event.toIndex}\u001f${if (event.isPassword) 1 else 0}\u001f$label")
        }

        // These four types skip Core.filter and go into the batch buffer, which the frame callback
        // flushes.
        if (eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED ||
            eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
            eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED ||
            eventType == 0x400000) {
            val batcher = eventBatcher
            val windowId = event.windowId
            val contentChangeTypes = event.contentChangeTypes
            val count = batcher.pendingCount
            val buf = batcher.buffer
            // An event whose type, window, txKey and change types match a record already pending
            // is dropped, so a burst of identical changes yields one record per frame.
            for (i in 0 until count) {
                val off = i * 32
                if (buf.getInt(off) == eventType &&
                    buf.getInt(off + 4) == windowId &&
                    buf.getInt(off + 8) == txKey &&
                    buf.getInt(off + 12) == contentChangeTypes
                ) {
                    return
                }
            }
            // Once 64 records are pending, dispatchPending is called before the next write; that
            // write goes at pendingCount times 32, so it relies on dispatchPending having freed
            // room.
            if (batcher.pendingCount == 64) {
                batcher.dispatchPending()
            }
            // Each record is 32 bytes: type, window, txKey, change types, event time split into
            // low and high 32 bits, then two zero ints; the third record, for example, starts at
            // byte 64.
            val off = batcher.pendingCount * 32
            val ts = event.eventTime
            buf.putInt(off, eventType)
            buf.putInt(off + 4, windowId)
            buf.putInt(off + 8, txKey)
            buf.putInt(off + 12, contentChangeTypes)
            buf.putInt(off + 16, ts.toInt())
            buf.putInt(off + 20, (ts ushr 32).toInt())
            buf.putInt(off + 24, 0); buf.putInt(off + 28, 0)
            // Only content changes and scrolls keep a copy of the event; window state changes keep
            // just their package name in texts.
            val needsCopy = eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED ||
                            eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED
            batcher.events[batcher.pendingCount] = if (needsCopy) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ScreenshotUtils.copyEvent(event)
                } else {
                    @Suppress("DEPRECATION")
                    AccessibilityEvent.obtain(event)
                }
            } else null
            batcher.texts[batcher.pendingCount] = if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) event.packageName else null
            batcher.pendingCount++
            if (!batcher.frameScheduled) {
                batcher.frameScheduled = true
                (batcher.choreographer.value as Choreographer).postFrameCallback(batcher)
            }
            return
        }
        // Core picks the route: codes 1 to 3 and 11 copy the event for the walker (11 with extra
        // -1, a content-only event), 4 posts app label work for window state changes, 5 forwards
        // text edits, 6 handles notifications, 7 speaks the event text, and any other code drops
        // the event.
        when (Core.filter(eventType, event.windowId, txKey, event.contentChangeTypes, event.eventTime)) {
            1 -> dispatchEvent(event, 1)
            2 -> dispatchEvent(event, 2)
            3 -> dispatchEvent(event, 3)
            4 -> if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                fx.post(TaskRunner(event.packageName, this, 4))
            }
            5 -> Core.text(
                event.isPassword,
                event.beforeText?.toString(),
                event.text.firstOrNull()?.toString(),
                event.fromIndex, event.addedCount, event.removedCount,
            )
            6 -> {
                // An event without a Notification attached is spoken as plain text and goes no
                // further.
                val pn = event.parcelableData as? Notification ?: run {
                    eventText(event)?.let { Core.speak(it, true, true) }
                    return
                }
                val pkg = event.packageName?.toString() ?: ""
                val extras = pn.extras
                val title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
                val body = (extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)
                    ?: extras?.getCharSequence(Notification.EXTRA_TEXT))?.toString()
                    ?: pn.tickerText?.toString()
                    ?: eventText(event)
                    ?: ""
                // Labels are cached per package; when the lookup fails, the package name itself is
                // used and cached.
                val appLabel = appLabels[pkg] ?: try {
                    packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
                } catch (_: Throwable) { pkg }.also { appLabels[pkg] = it }
                val tag = Core.call(11, System.currentTimeMillis(), 0,
                    "$pkg\u001f$appLabel\u001f${title.replace('\u001f', ' ')}\u001f${body.replace('\u001f', ' ')}")
                val key = tag?.toLongOrNull()
                if (key != null) {
                    pn.contentIntent?.let { intent ->
                        pendingIntents[key] = intent
                        // The map keeps insertion order, so storing a 101st intent evicts the
                        // oldest one and keeps at most 100.
                        while (pendingIntents.size > 100) {
                            pendingIntents.remove(pendingIntents.keys.first())
                        }
                    }
                }
            }
            7 -> eventText(event)?.let { Core.speak(it, true, false) }
            11 -> dispatchEvent(event, -1)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateScreenSize()
    }

    override fun onDestroy() {
        // Removes any practice overlay before shutdown, because shutdown does not touch the
        // overlay.
        OverlayDialogs.overlayLayout?.let { view ->
            try { OverlayDialogs.overlayWindowManager?.removeView(view) } catch (_: Throwable) {}
            OverlayDialogs.overlayLayout = null
            OverlayDialogs.overlayText = null
            OverlayDialogs.overlayWindowManager = null
        }
        practiceMode = false
        shutdown()
        super.onDestroy()
    }

    override fun onInterrupt() {
        speech.stop()
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Practice mode's way out: releasing the back key toggles practice mode.
        if (practiceMode && event.keyCode == KeyEvent.KEYCODE_BACK &&
            event.action == KeyEvent.ACTION_UP
        ) {
            togglePracticeMode()
            return true
        }
        return super.onKeyEvent(event)
    }

    /**
     * The order matters: Core and string resources load first, the walker and fx threads start
     * before anything is posted to them, and instance is published only once the helpers exist.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        Core.load(this)
        AppUtils.loadStringResources(this)
        Diagnostics.logFile = File(filesDir, "stall-log.txt")

        walkerThread = HandlerThread("fsr-walker", Process.THREAD_PRIORITY_URGENT_DISPLAY)
        walkerThread.start()
        walker = Handler(walkerThread.looper)

        fxThread = HandlerThread("fsr-fx", Process.THREAD_PRIORITY_DISPLAY)
        fxThread.start()
        fx = Handler(fxThread.looper)

        worker = FocusTracker(NodeFunctionReference(this))
        speech = SpeechController(this).apply { restart() }
        sounds = EarconPlayer(this)
        walker.post(ServiceActionTask(this, 1))
        gestureHelper = DeviceActionRunner(this)
        ocr = OcrEngine(this)
        device = DeviceStateMonitor(this).apply {
            val stateFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Screen and power broadcasts feed the monitor's receiver; from API 33 it is
                // registered as not exported.
                registerReceiver(task, stateFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(task, stateFilter)
            }
            // Registering a null receiver returns the current sticky battery broadcast, which
            // seeds the monitor's battery state at once instead of waiting for the next change.
            val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (battery != null) task.onReceive(this@ReaderService, battery)
            registerReceivers()
            refreshState()
            updateSensorRegistration()
        }

        vibrator = getSystemService(Vibrator::class.java)
        updateScreenSize()
        Core.effects = this
        instance = this

        val configFilter = IntentFilter(Intent.ACTION_SCREEN_ON).apply {
            addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(configReceiver, configFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(configReceiver, configFilter)
        }
        walker.post(ServiceActionTask(this, 2))
        syncTouchController()
        // A retry pass runs once, 15 seconds after connecting.
        mainHandler.postDelayed(retryRunnable, 15000)
    }

    /**
     * Shuts down on unbind as well as in onDestroy; the instance check in shutdown keeps the
     * second call from doing anything.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        shutdown()
        return super.onUnbind(intent)
    }

    /**
     * A nonzero node id packs the window into the high 32 bits and the masked node id into the low
     * 32; window 3 and node 5 give 0x0000000300000005. Within 250 ms of a gesture, and when
     * logging is off, the key is held for the delayed flush instead of being posted. A node id of
     * 0 asks for a whole-window walk, posted only if none is pending for that window.
     */
    fun queueNode(windowId: Int, nodeId: Int) {
        val now = SystemClock.uptimeMillis()
        if (nodeId != 0 && now - lastActivityTime < 250 && !Diagnostics.logEnabled) {
            // Masking stops a negative node id from being sign-extended over the window bits.
            val key = (nodeId.toLong() and 0xFFFFFFFFL) or (windowId.toLong() shl 32)
            pendingNodeIds.add(key)
            if (flushScheduled.compareAndSet(false, true)) {
                walker.postDelayed(flushRunnable, 250)
            }
            return
        }
        if (nodeId != 0) {
            walker.post(ReaderActionTask(this, windowId, nodeId, 1))
        } else {
            if (pendingWindowIds.add(windowId)) {
                walker.post(ServiceDelayTask(this, windowId, 0))
            }
        }
    }

    /**
     * When a walk of this window already exists and the quiet period is still running, the walk is
     * moved back; a gesture at 1000 ms and a call at 1100 ms give a delay of 150 ms.
     */
    fun refreshWindow(windowId: Int) {
        val remaining = lastActivityTime + 250 - SystemClock.uptimeMillis()
        if (remaining > 0 && windowWalks.findMap(windowId) != null) {
            walker.postDelayed(ServiceDelayTask(this, windowId, 1), remaining)
            return
        }
        pendingWindowIds.remove(windowId)
        // A walk that returns false is posted again through queueNode; because the id was just
        // removed from pendingWindowIds, the repost does go through.
        if (!walkWindowGuarded(windowId, 0)) queueNode(windowId, 0)
    }

    fun walkWindowGuarded(windowId: Int, cursorNodeId: Int): Boolean {
        try {
            // Marks foreground work in Diagnostics while the walk runs, and the finally block
            // clears the mark even when the walk throws.
            Diagnostics.foregroundBusy = true
            return walkWindow(windowId, cursorNodeId)
        } finally {
            Diagnostics.foregroundBusy = false
        }
    }

    /**
     * Returns false only when a full walk is cut short, and in that case the previous walk's table
     * stays in place. Returns true on success and also when no root can be found, so callers do
     * not retry a window that has no root.
     */
    fun walkWindow(windowId: Int, cursorNodeId: Int): Boolean {
        val start = SystemClock.uptimeMillis()
        // Fast path: when a cursor node is cached and still refreshes, only its subtree is
        // collected (up to 3000) into the existing table and sent as a partial update.
        if (cursorNodeId != 0) {
            val key = (windowId.toLong() shl 32) or (cursorNodeId.toLong() and 0xFFFFFFFFL)
            val cached = findCachedNode(key)
            if (cached != null) {
                val refreshed = try { cached.refresh() } catch (_: Throwable) { false }
                if (refreshed) {
                    nodeBuffer.collectTree(cached, windowId, windowWalks.findOrAddMap(windowId), 3000, null, 0)
                    Core.nodes(0, windowId, false, nodeBuffer.nodeBuffer, nodeBuffer.nodeCount, nodeBuffer.textBuffer, nodeBuffer.textLength)
                    return true
                }
            }
        }
        val rootNode = try {
            // Looks for the window with this id first and otherwise falls back to the active
            // window's root, but only when that root belongs to the same window.
            val wnd = windows.firstOrNull { it.id == windowId }
            wnd?.let { w ->
                try { if (Build.VERSION.SDK_INT >= 33) TouchUtils.getWindowRoot(w) else w.root } catch (_: Throwable) { null }
            } ?: rootInActiveWindow?.takeIf { it.windowId == windowId }
        } catch (_: Throwable) { null }
        if (rootNode == null) return true
        val targetMap = ConcurrentSlotTable(1024)
        val gen = generation.get()
        // The generation counter is passed only when a previous walk of this window exists; a
        // first walk gets null.
        val genCtr = if (windowWalks.findMap(windowId) != null) generation else null
        val truncated = !nodeBuffer.collectTree(rootNode, windowId, targetMap, 6000, genCtr, gen)
        if (truncated) return false
        val oldMap = windowWalks
        // The old slot for this window is replaced by the fresh table only after a complete walk,
        // so readers never see a half-filled table.
        oldMap.slots = oldMap.slots.filter { it.index != windowId }.toTypedArray() + CacheSlot(windowId, targetMap)
        Core.nodes(0, windowId, true, nodeBuffer.nodeBuffer, nodeBuffer.nodeCount, nodeBuffer.textBuffer, nodeBuffer.textLength)
        val nodeCount = nodeBuffer.nodeCount
        val elapsed = SystemClock.uptimeMillis() - start
        // Walks slower than 250 ms are written to the stall log.
        if (elapsed > 250) {
            Diagnostics.appendLog("$elapsed ms | walker | window walk of $nodeCount nodes (background)")
        }
        return true
    }

    /**
     * Content-only events (negative extra) arriving within 250 ms of a gesture are deferred,
     * keeping only the newest 32. On API levels below R, dropped events are recycled here, and
     * processed events are recycled once their source has been fetched.
     */
    fun processEvent(event: AccessibilityEvent, windowId: Int, timestamp: Long, extra: Int) {
        val now = SystemClock.uptimeMillis()
        if (extra < 0 && now - lastActivityTime < 250 && !Diagnostics.logEnabled) {
            deferredEvents.addLast(Triple(event, windowId, timestamp))
            while (deferredEvents.size > 32) {
                val removed = deferredEvents.pollFirst()
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && removed != null) {
                    try { removed.first.recycle() } catch (_: Throwable) {}
                }
            }
            if (flushScheduled.compareAndSet(false, true)) {
                walker.postDelayed(flushRunnable, 250)
            }
            return
        }
        val source = try { event.source } catch (_: Throwable) { null }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try { event.recycle() } catch (_: Throwable) {}
        }
        if (source == null) return
        if (extra < 0) {
            // Content-only events report the source node's hash code to Core and do not record the
            // node.
            Core.content(windowId, source.hashCode(), timestamp)
            return
        }
        // Resets the shared buffer so that only this one source node is sent.
        nodeBuffer.nodeCount = 0
        nodeBuffer.textLength = 0
        nodeBuffer.recordNode(source, 0, windowWalks.findOrAddMap(windowId), windowId)
        Core.nodes(extra, windowId, false, nodeBuffer.nodeBuffer, nodeBuffer.nodeCount, nodeBuffer.textBuffer, nodeBuffer.textLength)
    }

    /** Sends the window list (9 ints per window, titles separated by \u001e) and drops walks of closed windows. */
    fun sendWindowList() {
        // Packs 9 ints per window: id, type, layer, active, focused, then left, top, right and
        // bottom; with two windows the array holds 18 ints and the second window starts at index
        // 9. A null title still adds its separator, so titles stay aligned with windows by
        // position.
        val windowList: List<AccessibilityWindowInfo> = try { windows } catch (_: Throwable) { emptyList() }
        val info = IntArray(windowList.size * 9)
        val titles = StringBuilder()
        val rect = Rect()
        windowList.forEachIndexed { index, window ->
            window.getBoundsInScreen(rect)
            val base = index * 9
            info[base] = window.id
            info[base + 1] = window.type
            info[base + 2] = window.layer
            info[base + 3] = if (window.isActive) 1 else 0
            info[base + 4] = if (window.isFocused) 1 else 0
            info[base + 5] = rect.left
            info[base + 6] = rect.top
            info[base + 7] = rect.right
            info[base + 8] = rect.bottom
            if (index > 0) titles.append('\u001e')
            window.title?.let { titles.append(it) }
        }
        val liveIds = windowList.map { it.id }.toSet()
        val walks = windowWalks
        // Walk tables for windows that are no longer listed are dropped here.
        walks.slots = walks.slots.filter { it.index in liveIds }.toTypedArray()
        Core.windows(info, titles.toString())
    }

    /**
     * From API 30 the maximum window bounds are used when both sides are positive; otherwise the
     * display metrics are kept, and Core gets the result.
     */
    fun updateScreenSize() {
        var width = resources.displayMetrics.widthPixels
        var height = resources.displayMetrics.heightPixels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val b = getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
                if (b.width() > 0 && b.height() > 0) {
                    width = b.width()
                    height = b.height()
                }
            } catch (_: Throwable) {}
        }
        screenWidth = width
        screenHeight = height
        Core.setScreen(width, height)
    }

    /**
     * Sets or clears key event filtering, then assigns serviceInfo back so the system applies the
     * changed flags.
     */
    fun setServiceFlag(enabled: Boolean) {
        try {
            val info = serviceInfo ?: return
            if (enabled) {
                info.flags = info.flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
            } else {
                info.flags = info.flags and AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS.inv()
            }
            serviceInfo = info
        } catch (_: Throwable) {}
    }

    /**
     * Runs only for the currently published instance, so it tears down at most once even though
     * onUnbind and onDestroy both call it. Each step has its own try so that one failure does not
     * skip the steps after it.
     */
    fun shutdown() {
        if (instance !== this) return
        instance = null

        if (Build.VERSION.SDK_INT >= 34) {
            try { ownGestures?.shutdown() } catch (_: Throwable) {}
        }
        ownGestures = null
        Core.effects = null

        try { unregisterReceiver(configReceiver) } catch (_: Throwable) {}
        try { device.shutdown() } catch (_: Throwable) {}
        try { ocr.shutdown() } catch (_: Throwable) {}
        try { speech.shutdown() } catch (_: Throwable) {}
        try { sounds.shutdown() } catch (_: Throwable) {}
        try { walkerThread.quitSafely() } catch (_: Throwable) {}
        try { fxThread.quitSafely() } catch (_: Throwable) {}
        try { gestureHelper.shutdown() } catch (_: Throwable) {}
        try { worker?.shutdown() } catch (_: Throwable) {}
    }

    /** Taps or long-presses at absolute screen coordinates. */
    fun tapAt(x: Float, y: Float, long: Boolean) {
        try {
            val path = android.graphics.Path().apply { moveTo(x, y) }
            dispatchGesture(
                android.accessibilityservice.GestureDescription.Builder()
                    .addStroke(android.accessibilityservice.GestureDescription.StrokeDescription(
                        path, 0, if (long) 800 else 60))
                    .build(), null, null)
        } catch (_: Throwable) {}
    }

    /**
     * The duration is clamped to between 5 and 2000 ms, so a request of 1 vibrates for 5 ms.
     */
    fun vibrate(ms: Int) {
        try {
            vibrator?.vibrate(VibrationEffect.createOneShot(ms.toLong().coerceIn(5, 2000), VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Throwable) {}
    }
}
