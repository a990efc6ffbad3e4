/*
 * Turns a choice from a dialog into its effect, with the meaning of the four fields set by kind.
 * Kind 0 maps a notification action index to a two-option dialog, and kind 1 folds entered text
 * into a "param" string. Kind 2 copies a picked rule into a JSON payload, and kind 3 applies a
 * picked setting through the activity. The secondary constructors reorder their arguments, so for
 * kinds 2 and 3 data holds the callback.
 */
package app.actions

import app.label.RuleEntry
import app.settings.ActionSpec
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject

class ChoiceContinuation(
    val target: Any,
    val data: Any,
    val items: Any,
    val kind: Int,
) : (Any?) -> Unit {
    // Kind 2 stores the picked rule in the payload, kind 3 applies the
    // picked setting through the activity.
    constructor(
        items: ArrayList<ActionSpec>,
        activity: MainActivity,
        callback: (Any?) -> Unit,
    ) : this(activity, callback, items, 3)


    constructor(
        payload: JSONObject,
        items: ArrayList<RuleEntry>,
        callback: () -> Unit,
    ) : this(payload, callback, items, 2)

    override fun invoke(choice: Any?) {
        when (kind) {
            0 -> {
                val actions = target as JSONArray
                val data = data
                val items = items as List<String>
                // The index picks both the JSON action and its label, so actions and items must
                // line up; a non-Number choice or a bad index throws.
                val i = (choice as Number).toInt()
                val id = actions.getJSONObject(i).optLong("id")
                val pi = (data as ReaderService).pendingIntents.get(id)
                // Only an action with a stored pending intent gets the dialog; its callback sends
                // the intent when option 1 is chosen and otherwise makes the same Core call as
                // below.
                if (pi != null) {
                    OverlayDialogs.showChoiceDialog(
                        data,
                        items[i],
                        listOf(
                            data.getString(R.string.nt_read),
                            data.getString(
                                R.string.nt_open,
                            ),
                        ),
                        PendingIntentCallback(id, pi),
                    )
                } else {
                    Core.call(14, id) // nothing to open: read the notification
                }
            }

            1 -> {
                val text = choice as String
                val data = data as String
                // '|' separates the two parts, so it is replaced in both; e.g. prefix "find" and
                // text " a|b " give "find|a b", and blank text gives just "find".
                val type =
                    data.replace("|", " ").trim() +
                        (if (text.isBlank()) "" else "|" + text.replace("|", " ").trim())
                (target as JSONObject).put("param", type)
                (items as () -> Any?).invoke()
            }

            2 -> {
                val index = (choice as Number).toInt()
                val data = data
                val items = items as List<RuleEntry>
                val item = items[index]
                (target as JSONObject).put("param", item.ruleName).put("value", item.ruleId)
                    .put("mode", item.packageName)
                (data as () -> Any?).invoke()
            }

            else -> {
                val items = items as List<ActionSpec>
                val index = (choice as Number).toInt()
                val data = data
                // Only the label goes into the new result object, which the activity receives
                // together with the wrapped callback.
                val item = items[index]
                val result = JSONObject().put("type", item.label)
                val executor = ActionTask(data as (Any?) -> Unit, result, 3)
                (target as MainActivity).applySetting(item, result, executor)
            }
        }
    }
}
