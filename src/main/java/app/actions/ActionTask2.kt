/*
 * Runs one deferred job chosen by kind: kinds 0 and 1 hand a screen rectangle to
 * OcrEngine.captureAndRecognize, and every other kind treats owner as a ReaderService and code as
 * a menu action. In the service branch the action picks a dialog to open: an input dialog, a
 * notification-history choice, a local/global menu, a search box, or the gesture-practice banner.
 * Each dialog gets a callback object that carries the service and durationMs. Practice mode keeps
 * its banner in OverlayDialogs' shared static fields, so starting, updating and ending practice
 * all read and clear the same overlayLayout, overlayText and overlayWindowManager.
 */
package app.actions

import android.graphics.Rect
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import android.widget.LinearLayout
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.ui.MainActivity
import app.settings.ActionRegistry
import app.settings.SettingsManager
import org.json.JSONArray

// Runnable behind the OCR region capture (kind 0 and 1) and the ReaderService menu actions (any other kind),
// holding the captured variables and a `kind` discriminator.
class ActionTask2(
    private val owner: Any,
    private val code: Int,
    private val value: Long,
    private val extra: Any?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            // Kinds 0 and 1 differ only in the final boolean passed to captureAndRecognize; extra
            // must be a Rect here or the cast throws.
            0 -> run { (owner as OcrEngine).captureAndRecognize(code, value, extra as Rect, true) }
            1 -> run { (owner as OcrEngine).captureAndRecognize(code, value, extra as Rect, false) }
            else -> run {
                val service = owner as ReaderService
                val action = code
                val durationMs = value
                // A missing target is treated as an empty one.
                val target: String = (extra as String?) ?: ""
                // Action codes without a branch here (such as 6) fall through and do nothing.
                when (action) {
                    1 -> {
                        // The input dialog starts prefilled with target, and durationMs travels on
                        // inside NodeTextCallback.
                        OverlayDialogs.showInputDialog(service, service.getString(R.string.lb_dialog), target,
                                NodeTextCallback(durationMs))
                    }
                    2 -> {
                        // Recent notification history; with none recorded the last notification is repeated instead.
                        val hist = try { JSONArray(Core.call(12) ?: "[]") } catch (e: Throwable) { JSONArray() }
                        if (hist.length() == 0) Core.run("{\"type\":\"NOTIF_LAST\"}", false)
                        else {
                            // Each entry becomes one line of text. For example, app "Mail", blank
                            // title, text "Hi" and time "5 minutes ago" give "Mail, Hi, 5 minutes
                            // ago", because blank parts are dropped before joining.
                            val items = (0 until hist.length()).map { i ->
                                val n = hist.getJSONObject(i)
                                // The timestamp under "t" is rendered relative to now, with minute
                                // resolution.
                                val ago = DateUtils.getRelativeTimeSpanString(n.optLong("t"), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
                                listOf(n.optString("app"), n.optString("title"), n.optString("text"), ago)
                                    .filterNot { s -> s.isBlank() }.joinToString(", ")
                            }
                            // items is built in hist's order, so choice position i matches hist
                            // entry i for the continuation.
                            OverlayDialogs.showChoiceDialog(service, service.getString(R.string.nt_history), items,
                                    ChoiceContinuation(hist, service, items, 0))
                        }
                    }
                    3, 5 -> {
                        // Entries are "GRAN:<n>" granularity codes or action keys; the dialog shows their spoken labels.
                        val entries = target.split('\n').filter { it.isNotEmpty() }
                        val labels = ArrayList<String>(entries.size)
                        for (entry in entries) {
                            labels.add(
                                if (!entry.startsWith("GRAN:")) {
                                    // An entry is matched against registry labels. A nonzero min
                                    // resource is shown localized; otherwise the raw entry is
                                    // shown.
                                    val res = ActionRegistry.actions.firstOrNull { it.label == entry }?.min ?: 0
                                    if (res != 0) service.getString(res) else entry
                                } else {
                                    val n = SettingsManager.granularityLabels
                                    // The text after the five-character "GRAN:" prefix is parsed,
                                    // so "GRAN:3" gives 3. Non-numeric text gives 0.
                                    val idx = entry.substring(5).toIntOrNull() ?: 0
                                    // Indices outside 0..15 fall back to the first granularity
                                    // label.
                                    service.getString(R.string.mn_gran, service.getString(if (idx >= 0 && idx <= 15) n[idx] else n[0]))
                                })
                        }
                        val title = service.getString(if (action == 3) R.string.mn_local else R.string.mn_global)
                        // A copy of entries goes to the callback, so a picked position maps back
                        // to the original entry behind its label.
                        OverlayDialogs.showChoiceDialog(service, title, labels, PostDelayedCallback(service, durationMs, ArrayList(entries)))
                    }
                    4 -> OverlayDialogs.showInputDialog(service, service.getString(R.string.mn_search), target,
                            PendingIntentCallback(service, durationMs))
                    7 -> {
                        // The long-press path returns early, before the empty-target and
                        // detected-gesture paths below.
                        if (durationMs < 0L) {
                            // Long-press: ensure own-gesture detection is on where supported, then start practice.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                // Below Android 14 the user only hears a notice, and practice
                                // still starts below.
                                Core.speak(service.getString(R.string.own_g_need14), true, false)
                            } else {
                                // If the own_gestures flag is off, it is switched on and the touch
                                // controller is resynced. If the flag is on but no ownGestures
                                // instance exists, only a resync runs.
                                if (!Core.flag("own_gestures")) {
                                    Core.setFlag("own_gestures", true); service.syncTouchController()
                                    Core.speak(service.getString(R.string.own_g_auto), true, false)
                                } else if (service.ownGestures == null) {
                                    service.syncTouchController()
                                }
                            }
                            service.practiceMode = true
                            service.setServiceFlag(true)
                            val how = service.describeStatus()
                            Log.i("FSR-TIC", "practice start: $how")
                            Core.speak(how, true, false)
                            // The status text is both spoken and placed in the banner under the
                            // "on" line.
                            OverlayDialogs.showOverlay(service, service.getString(R.string.practice_banner, service.getString(R.string.practice_on) + "\n" + how), service.getString(R.string.practice_exit), ServiceOperationTask(service, 0))
                            return@run
                        }
                        if (target.isEmpty()) {
                            // An empty gesture ends practice and removes the on-top banner.
                            service.practiceMode = false
                            service.setServiceFlag(false)
                            // Practice flags are cleared first, so ending practice takes effect
                            // even when no banner exists.
                            val view = OverlayDialogs.overlayLayout ?: return@run
                            try {
                                // Removal errors are swallowed so the static references below are
                                // still nulled.
                                OverlayDialogs.overlayWindowManager?.removeView(view)
                            } catch (e: Throwable) {
                            }
                            // With these nulled, the next detected gesture sees no banner and
                            // opens a fresh one.
                            OverlayDialogs.overlayLayout = null
                            OverlayDialogs.overlayText = null
                            OverlayDialogs.overlayWindowManager = null
                            return@run
                        }
                        // A gesture without a mapped name is shown by its raw key.
                        val appLabel = MainActivity.gestureNames[target]?.let { service.getString(it) } ?: target
                        // gestureSource 1 selects the own-detection hint; any other value selects
                        // the system hint.
                        val hint = service.getString(if (service.gestureSource == 1) R.string.eng_src_own else R.string.eng_src_system)
                        val dialogue = service.getString(R.string.practice_detected, appLabel) + " " + hint
                        val banner = dialogue + "\n" + service.getPracticeDiagnostics()
                        Log.i("FSR-TIC", "practice: $target via ${if (service.gestureSource == 1) "own" else "system"}; ${service.getPracticeDiagnostics()}")
                        // Update the banner in place when it is shown, otherwise open it.
                        if (OverlayDialogs.overlayLayout != null) {
                            val full = service.getString(R.string.practice_banner, banner)
                            val text = OverlayDialogs.overlayText
                            // If the banner exists but has no text view, nothing is updated and
                            // only the speech below runs.
                            if (text != null) {
                                text.text = full
                                text.contentDescription = full
                                // setAccessibilityPaneTitle needs API 28, so older devices keep
                                // the old pane title.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    (OverlayDialogs.overlayLayout as? LinearLayout)?.setAccessibilityPaneTitle(full)
                                }
                            }
                        } else {
                            // When a gesture arrives with no banner shown, practice mode is
                            // switched back on before the banner opens.
                            service.practiceMode = true; service.setServiceFlag(true)
                            val full = service.getString(R.string.practice_banner, banner)
                            val exit = service.getString(R.string.practice_exit)
                            OverlayDialogs.showOverlay(service, full, exit, ServiceOperationTask(service, 1))
                        }
                        // Only the short dialogue is spoken; the diagnostics appear in the banner
                        // alone.
                        service.speech.speak(dialogue, true, 0, 0, 0)
                    }
                }
            }
        }
    }
}
