/*
 * Wraps one of two captured-argument callbacks chosen by kind: the no-argument form reports a
 * notification as read, and the one-argument form builds an installed-app status string or a
 * collection-aware text.
 */
package app.label

import android.content.Context
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class EditionLabel(private val kind: Int, private val arg: Any) : Lambda<Any?>(1), Function1<Any?, Any?>, Function0<Any?> {
    override fun invoke(): Any? {
        // optLong gives 0 when the JSON has no id, so an event is still sent.
        Core.call(Core.EV_NOTIF_READ, (arg as JSONObject).optLong("id"))
        return Unit
    }

    override fun invoke(p0: Any?): Any?
    {
        when (kind) {
            0 -> {
                p0 as InstalledApp
                // The sentence separator and no-link note are added only when the package lacks
                // the permission named here.
                return (arg as Context).getString(R.string.fmd_status_installed, (arg.getString(if (p0.isMainApp) R.string.fmd_edition_max else R.string.fmd_edition_lite) + " " + p0.versionName)) + if (arg.packageManager.checkPermission(
                        "com.bralavan.permission.LINK",
                        p0.pkg
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) arg.getString(R.string.sep_sentence) + arg.getString(R.string.fmd_no_link) else ""
            }
            else -> return if (p0 === arg) "(this Collection)" else p0.toString()
        }
    }
}
