/*
 * Runs a deferred step by kind: kind 0 calls walkWindowGuarded for a packed window and then
 * reports to Core with 1, kind 1 reports query text to Core.
 */
package app.actions

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

class DelayedTask(
    val kind: Int,
    val id: Long,
    val payload: Any,
) : Runnable {
    // Kind 0 walks the window packed into the id again and reports it;
    // kind 1 reports the given query text.
    constructor(
        service: ReaderService,
        winTone: Long,
    ) : this(0, winTone, service)


    constructor(
        id: Long,
        text: String,
    ) : this(1, id, text)

    override fun run() {
        when (kind) {
            0 -> {
                val svc = payload as ReaderService
                val winTone = id
                // The high 32 bits give ptr and the low 32 bits win; e.g. 0x0000000300000007 gives
                // 3 and 7.
                val ptr = (winTone ushr 32).toInt()
                val win = winTone.toInt()
                svc.walkWindowGuarded(ptr, win)
                // Undoes the increment made when a scroll succeeded in NodeAccessTask, never going
                // below zero.
                Diagnostics.pending = maxOf(0, Diagnostics.pending - 1)
                Core.call(18, winTone, 1)
            }

            else -> {
                val text = payload as String
                Core.call(17, id, 1, text)
            }
        }
    }
}
