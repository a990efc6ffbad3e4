/*
 * Moves a cached node to its next or previous HTML element of the type picked by granularity, and
 * tells Core when the node is missing or the action fails.
 */
package app.actions

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

class NodeActionTask(
    val service: ReaderService,
    val nodeId: Long,
    val forward: Int,
    val granularity: Int,
) : Runnable {
    override fun run() {
        val node = service.findCachedNode(nodeId)
        var done = false
        val args = Bundle()
        args.putString(
            AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING,
            ReaderService.roleNames[granularity.coerceIn(0, 6)],
        )
        if (node != null) {
            // Next or previous HTML element of the requested type.
            val mem = if (forward > 0) 1024 else 2048
            try {
                done = node.performAction(mem, args)
            } catch (_: Throwable) {
            }
        }
        // Core gets the unclamped granularity, not the clamped index used for the name.
        if (!done) Core.call(1, 0L, granularity)
    }
}
