/*
 * Runs one node action chosen by kind: a click or long click on a cached node, a scroll of a
 * cached node, or reporting a picked name to Core. A refused click hands the node's screen bounds
 * to a ClickAtCenterTask on the main handler. A refused scroll is reported to Core with 0. A
 * successful scroll raises Diagnostics.pending, schedules six ReaderActionTask runs and, after 800
 * ms, a DelayedTask that lowers the count again.
 */
package app.actions

import android.graphics.Rect
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

class NodeAccessTask(
    val kind: Int,
    val payload: Any,
    val nodeId: Long,
    val index: Int,
) : Runnable {
    // Kind 2 reports one of the given names; kinds 0 (click) and 1 (scroll)
    // act on a cached node of the service.
    constructor(
        id: Long,
        items: ArrayList<String>,
        winTone: Int,
    ) : this(2, items, id, winTone)


    /**
     * Kind is passed through, so this constructor serves both click (0) and scroll (1).
     */
    constructor(
        service: ReaderService,
        id: Long,
        winTone: Int,
        kind: Int,
    ) : this(kind, service, id, winTone)

    override fun run() {
        when (kind) {
            0 -> {
                val svc = payload as ReaderService
                val winTone = nodeId
                val ptr = index
                // A node missing from the cache ends the click silently, with no fallback.
                val node = svc.findCachedNode(winTone)
                var done = false
                // Index 6 asks for a long click.
                val core = if (ptr == 6) 32 else 16
                if (node != null) {
                    try {
                        // 16 and 32 are the platform's click and long-click action ids; a thrown
                        // error counts as not done.
                        done = node.performAction(core)
                    } catch (_: Throwable) {
                    }
                    if (!done) {
                        val bnd = Rect()
                        node.getBoundsInScreen(bnd)
                        svc.mainHandler.post(
                            ClickAtCenterTask(
                                svc,
                                bnd,
                                ptr == 6,
                            ),
                        )
                    }
                }
            }

            1 -> {
                val svc = payload as ReaderService
                val packed = nodeId
                val winTone = index
                val node = svc.findCachedNode(packed)
                var done = false
                if (node != null) {
                    // A positive value scrolls forward (4096), any other value backward (8192).
                    val mem = if (winTone > 0) 4096 else 8192
                    try {
                        done = node.performAction(mem)
                    } catch (_: Throwable) {
                    }
                    // If the generic scroll is refused, the directional down or up action is tried
                    // next.
                    if (!done) {
                        try {
                            done =
                                node.performAction(
                                    (
                                        if (winTone >
                                            0
                                        ) {
                                            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN
                                        } else {
                                            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP
                                        }
                                    ).id,
                                )
                        } catch (_: Throwable) {
                            done = false
                        }
                    }
                }
                if (!done) {
                    // Nothing scrolled: report the failure.
                    Core.call(18, packed, 0)
                } else {
                    // Raised here and lowered by the DelayedTask posted below once it runs.
                    Diagnostics.pending++
                    val w = (packed ushr 32).toInt()
                    val win = packed.toInt()
                    // postAtTime uses the uptime clock, so each task fires at now plus its press
                    // duration; pressDurations needs at least six entries.
                    val now = SystemClock.uptimeMillis()
                    for (i in 0 until 6) {
                        val d = ReaderService.pressDurations[i]
                        svc.walker.postAtTime(ReaderActionTask(svc, w, win, 0), now + d)
                    }
                    // After 800 ms the window is walked again and Core is called with 1, where the
                    // failure path above uses 0.
                    svc.walker.postDelayed(DelayedTask(svc, packed), 800L)
                }
            }

            else -> {
                val items = payload as List<String>
                // The index must be in range of the names list.
                Core.call(16, nodeId, 0, items[index])
            }
        }
    }
}
