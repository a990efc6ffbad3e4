/*
 * Runs pronunciation, label and notification actions, picked by state. invoke() starts a picker or
 * dialog and hands it a new SettingsTask in the paired result state: 2→1, 4→3, 6→5, 8→7, 13→12,
 * 15→14, and any other state → 18. invoke(value) then exports entries or labels to the picked URI,
 * imports and merges them, stores a notification mode, offers modes for a picked app, or shows a
 * pronunciation test result. An unlisted state in either method falls to its else branch.
 */
package app.settings

import android.net.Uri
import android.widget.Toast
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

// Each state is either a settings action (invoke()) or the callback that receives its result (invoke(value)).
class SettingsTask(val owner: SettingsManager, val state: Int) : Lambda<Any?>(0), () -> Any?, (Any?) -> Any? {
    override fun invoke() {
        when (this.state) {
            0 -> SettingsManager.showEntryEditor(owner, -1)
            // Exports pass a file name with true; imports pass an empty name with false.
            2 -> owner.activity.pickDocument("pronunciation.json", SettingsTask(owner, 1), true)
            4 -> owner.activity.pickDocument("", SettingsTask(owner, 3), false)
            6 -> owner.activity.pickDocument("labels.json", SettingsTask(owner, 5), true)
            8 -> owner.activity.pickDocument("", SettingsTask(owner, 7), false)
            9 -> {
                Core.call(13)
                owner.activity.refresh()
            }
            11 -> owner.activity.navigate("notif_h")
            13 -> owner.activity.pickPackage(SettingsTask(owner, 12))
            15 -> owner.activity.pickPackage(SettingsTask(owner, 14))
            16 -> owner.activity.navigate("dict")
            else -> DialogHelper.showInputDialog(owner.activity.dialogs(), owner.getText(R.string.pr_test), "", null, false, SettingsTask(owner, 18))
        }
    }

    override fun invoke(value: Any?) {
        when (this.state) {
            1 -> {
                val it = (value as Uri)
                // Written pretty-printed with two-space indents.
                val r = SettingsManager.loadEntries().toString(2)
                owner.writeFileText(it, r)
            }
            3 -> {
                val it = (value as Uri)
                val text = owner.readFileText(it) ?: return
                val entries: JSONArray
                try {
                    entries = JSONArray(text)
                } catch (th: Throwable) {
                    Toast.makeText(owner.activity, owner.getText(R.string.io_failed), Toast.LENGTH_SHORT).show()
                    return
                }
                val saved = SettingsManager.loadEntries()
                val next = JSONArray()
                // Collects the imported "from" values. Saved entries whose "from" matches are
                // dropped and the imported ones added at the end, so the import wins: saved [a,b]
                // plus imported [b',c] gives [a,b',c]. Items that are not objects are skipped.
                val names = (0 until entries.length()).map { entries.optJSONObject(it)?.optString("from") }.toSet()
                for (i in 0 until saved.length()) {
                    if (!names.contains(saved.getJSONObject(i).optString("from"))) {
                        next.put(saved.getJSONObject(i))
                    }
                }
                for (i in 0 until entries.length()) {
                    entries.optJSONObject(i)?.let { next.put(it) }
                }
                val count = SettingsManager.saveEntries(owner, next)
                // A reply of "5,2" gives 5 and 2, and "7" gives 7 for both. A null reply gives 0
                // and 0, and a part that is not a number shows as 0.
                val parts = if (count != null) count.split(',') else listOf(
                    "0",
                    "0"
                )
                owner.activity.dialogs().showMessage(
                    owner.getText(R.string.pr_import),
                    owner.getText(
                        R.string.pr_imported,
                        parts[0].toIntOrNull() ?: 0,
                        parts.lastOrNull()?.toIntOrNull() ?: 0
                    )
                )
                owner.activity.refresh()
            }
            5 -> {
                val it = (value as Uri)
                // Exports the labels wrapped as {"v":1,"labels":[...]}.
                val text2 = JSONObject().put("v", 1).put("labels", SettingsManager.loadLabels()).toString(2)
                owner.writeFileText(it, text2)
            }
            7 -> {
                val it = (value as Uri)
                val text3 = owner.readFileText(it) ?: return
                // Accepts an object with a "labels" array or a bare array. An object without
                // "labels" falls through to array parsing, which fails and shows the toast.
                val labelsJson = try {
                    JSONObject(text3).optJSONArray("labels")
                } catch (th: Throwable) {
                    null
                } ?: try {
                    JSONArray(text3)
                } catch (th: Throwable) {
                    null
                }
                if (labelsJson == null) {
                    Toast.makeText(owner.activity, owner.getText(R.string.io_failed), Toast.LENGTH_SHORT).show()
                    return
                }
                val dst = SettingsManager.loadLabels()
                // Imported labels are added at the end with no duplicate check, unlike
                // pronunciation entries.
                for (i in 0 until labelsJson.length()) {
                    labelsJson.optJSONObject(i)?.let { dst.put(it) }
                }
                // The count shown is Core's reply read as a number, or 0 if the reply is null or
                // not numeric.
                val n = Core.call(10, 0L, 0, JSONObject().put("labels", dst).toString())?.toIntOrNull() ?: 0
                owner.activity.dialogs().showMessage(owner.getText(R.string.lb_import), owner.getText(R.string.lb_imported, n))
                owner.activity.refresh()
            }
            10 -> {
                val which = (value as Number).toInt()
                // which indexes modes, so a value outside 0..3 throws.
                Core.set("notif_read", owner.modes[which])
                owner.activity.refresh()
            }
            12 -> {
                val packageName = value as String
                // Preselects index 0. ProfileActions in state 1 always stores the picked mode and
                // has no remove option.
                owner.activity.dialogs().showChoiceDialog(owner.activity.appLabel(packageName), owner.notificationModes(), 0, ProfileActions(
                    owner,
                    packageName,
                    1
                ))
            }
            14 -> {
                val pkg = value as String
                // Creates an empty "{}" profile only when Core's reply is null or empty, so an
                // existing profile is kept.
                if ((Core.call(5, 0L, 0, pkg) ?: "").isEmpty()) {
                    Core.call(6, 0L, 0, pkg + "\n{}")
                }
                owner.activity.navigate("prof:$pkg")
            }
            else -> {
                val sentence = value as String
                // Blank input is ignored. If Core returns null, the result shows the input itself.
                if (!sentence.isBlank()) {
                    owner.activity.dialogs().showMessage(owner.getText(R.string.pr_test), owner.getText(R.string.pr_test_result, Core.call(4, 0L, 0, sentence) ?: sentence))
                }
            }
        }
    }
}
