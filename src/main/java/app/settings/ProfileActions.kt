/*
 * Runs per-app profile and notification-mode actions, picked by state. Called with no argument,
 * state 2 and any unlisted state open a profile route, and state 4 asks for confirmation. The
 * confirm button runs state 3, which passes "pkg\n" to Core.call code 6, shows a toast and goes
 * back. Called with a picked index, it stores the mode for the package in the notif_apps JSON and
 * refreshes.
 */
package app.settings

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import kotlin.jvm.internal.Lambda

class ProfileActions(val owner: SettingsManager, val pkg: String, val state: Int) : Lambda<Any?>(0), (Any?) -> Any?, () -> Any? {
    /**
     * Fixes state 3, so the confirm callback built in state 4 runs the delete.
     */
    constructor(pkg: String, owner: SettingsManager) : this(owner, pkg, 3)

    override fun invoke() {
        when (this.state) {
            2 -> owner.activity.navigate("profg:$pkg")
            3 -> {
                Core.call(6, 0L, 0, "$pkg\n")
                owner.activity.showToast(owner.getText(R.string.pf_deleted))
                owner.activity.onBackPressed()
            }
            4 -> owner.activity.dialogs().showConfirmDialog(owner.getText(R.string.pf_delete), owner.activity.appLabel(pkg), owner.getText(R.string.delete), ProfileActions(
                pkg,
                owner
            ))
            else -> owner.activity.navigate("prof:$pkg")
        }
    }

    override fun invoke(value: Any?) {
        val key = pkg
        val which = (value as Number).toInt()
        val data = SettingsManager.loadAppSettings()
        val result: String
        when (this.state) {
            0 -> {
                // In state 0, index 4 (one past the four modes) removes the package's entry, and
                // the other indices store the mode string: which 1 stores "title".
                if (which == 4) {
                    data.remove(key)
                } else {
                    data.put(key, owner.modes[which])
                }
                // An empty map is saved as "", which loadAppSettings reads back as "{}".
                result = if (data.length() == 0) "" else data.toString()
            }
            else -> {
                data.put(key, owner.modes[which])
                result = data.toString()
            }
        }
        Core.set("notif_apps", result)
        owner.activity.refresh()
    }
}
