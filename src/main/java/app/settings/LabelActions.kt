/*
 * Runs the menu for one saved label, picked by state. Called with no argument, it shows an
 * edit/delete choice dialog: state 0 passes the pick to ListItemAction, and any other state passes
 * it to a new LabelActions in state 1. Called with the picked index, it either opens an input
 * dialog prefilled with the label text or deletes the label.
 */
package app.settings

import android.widget.Toast
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class LabelActions(val owner: SettingsManager, val label: JSONObject, val index: Int, val state: Int) : Lambda<Any?>(0), () -> Any?, (Any?) -> Any? {
    override fun invoke() {
        if (state == 0) {
            val items = listOf(owner.getText(R.string.pr_edit), owner.getText(R.string.delete))
            owner.activity.dialogs().showChoiceDialog(owner.formatEntry(label), items, -1, ListItemAction(owner, index, 0))
            return
        }
        val items2 = listOf(owner.getText(R.string.pr_edit), owner.getText(R.string.delete))
        owner.activity.dialogs().showChoiceDialog(label.optString("label"), items2, -1, LabelActions(owner, label, index, 1))
    }

    override fun invoke(value: Any?) {
        val which = (value as Number).toInt()
        val labels = SettingsManager.loadLabels()
        if (which == 0) {
            DialogHelper.showInputDialog(owner.activity.dialogs(), owner.getText(R.string.lb_dialog), label.optString("label"), null, false, SoundMenuTask(labels, index, owner, 1))
        } else {
            // The list is reloaded just before this, so index must still point into the stored
            // order; a stale index removes the wrong label.
            labels.remove(index)
            // Sends the whole shortened list, wrapped under "labels", through Core.call code 10,
            // the same form the label import uses.
            Core.call(10, 0L, 0, JSONObject().put("labels", labels).toString())
            Toast.makeText(owner.activity, owner.getText(R.string.lb_removed), Toast.LENGTH_SHORT).show()
            owner.activity.refresh()
        }
    }
}
