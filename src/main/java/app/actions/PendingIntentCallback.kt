package app.actions

import android.app.PendingIntent
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

class PendingIntentCallback(
    val kind: Int,
    val id: Long,
    val intent: Any,
) : (Any?) -> Unit {
    // Kind 0 reports the entered query after a short delay; kind 1 handles
    // the read/open choice for a notification.
    constructor(
        service: ReaderService,
        id: Long,
    ) : this(0, id, service)


    constructor(
        id: Long,
        pi: PendingIntent,
    ) : this(1, id, pi)

    override fun invoke(ok: Any?) {
        when (kind) {
            0 -> {
                // Here ok is the entered text; it is reported from the main handler 250 ms later.
                val query = ok as String
                (intent as ReaderService).mainHandler.postDelayed(DelayedTask(id, query), 250L)
            }

            else -> {
                // A non-zero choice means open. A failed send falls through to reading the
                // notification.
                if ((ok as Number).toInt() != 0) {
                    try {
                        (intent as PendingIntent).send()
                        // Returning here skips the read below once the intent has been sent.
                        return
                    } catch (_: Throwable) {
                    }
                }
                // Read was chosen or the intent could not be sent: read the notification.
                Core.call(14, id)
            }
        }
    }
}
