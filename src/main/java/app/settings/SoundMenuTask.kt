/*
 * Serves as both a no-argument and a one-argument callback for sound and notification settings,
 * with mode deciding what each call does. invoke() opens a choice menu, either the general
 * notification list (mode 2) or the per-package notification modes, and passes the pick to
 * SettingsTask or ProfileActions. invoke(p1) in mode 0 treats p1 as an option number for one
 * earcon: preview, choose source, choose volume or reset. In other modes it treats p1 as a new
 * label for one entry of a JSONArray. target, data and index change type and meaning with mode, so
 * each branch casts them differently.
 */
package app.settings

import android.widget.Toast
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.ui.MainActivity
import app.actions.EarconPlayer
import app.actions.ServiceDelayTask
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

// Menu callbacks of the sound and notification settings, dispatched on `mode`.
// invoke() opens a choice menu; invoke(p1) handles the picked entry or an entered label.
class SoundMenuTask(
    private val target: Any,
    private val index: Int,
    private val data: Any,
    private val mode: Int,
) : Lambda<Unit>(1), Function0<Unit>, Function1<Any?, Unit> {
    /**
     * This constructor takes data before index and swaps them into the primary order.
     */
    constructor(owner: SettingsManager, data: Any, index: Int, mode: Int) : this(owner, index, data, mode)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (mode) {
            2 -> run {
            val owner = target as SettingsManager
            // index serves as the preselected position of the choice.
            owner.activity.dialogs().showChoiceDialog(owner.getText(R.string.nt_general),
                data as List<String>, index,
                SettingsTask(owner, 10))
            }
            else -> run {
            val owner = target as SettingsManager
            val pkg = data as String
            // The "same" option is appended after the notification modes, so it is always the last
            // position.
            owner.activity.dialogs().showChoiceDialog(
                owner.activity.appLabel(pkg), owner.notificationModes() + owner.getText(R.string.nt_same), index,
                ProfileActions(owner, pkg, 0))
            }
        }
    }

    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                // Option numbers outside 0..3 do nothing.
                when ((p1 as Number).toInt()) {
                0 -> run {
                    val owner = target as MainActivity
                    val idx = index
                    // Preview through the running service; without one the task goes to the activity's executor.
                    val service = ReaderService.instance
                    if (service != null) {
                        service.sounds.play(idx, true)
                    } else {
                        owner.executor.execute(ServiceDelayTask(owner, idx, 4))
                    }
                }
                1 -> run {
                    // Default, silent, the built-in tones and "pick file".
                    val activity = target as MainActivity
                    // This keeps ids 0 through 10, eleven built-in tones.
                    val defaultIds = (0..18).filter { it <= 10 }
                    // The resulting order is default, silent, eleven tones, then pick file, 14
                    // items in all. SoundSourcePicker receives items and defaultIds to map a
                    // picked position back.
                    val items = listOf(
                        activity.localized(R.string.snd_src_default),
                        activity.localized(R.string.snd_src_silent)
                    ) + defaultIds.map { id -> activity.localized(R.string.snd_src_tone, activity.localized(EarconPlayer.soundResIds[id])) } + activity.localized(R.string.snd_pick_file)
                    activity.dialogs().showChoiceDialog(
                        (target as MainActivity).localized(R.string.snd_choose_for, data as String),
                        items, -1, SoundSourcePicker(index, target as MainActivity, items, defaultIds))
                }
                2 -> run {
                    // 0-100 shown as percentages in steps of ten.
                    val dialogs = (target as MainActivity).dialogHelper()
                    val title = (target as MainActivity).localized(R.string.snd_volume_of, data as String,
                        Core.int_("ec_vol_" + EarconPlayer.soundNames[index], 100))
                    // Eleven entries from "0%" to "100%"; position s stands for volume s * 10.
                    val volumes = (0..10).map { s -> "${s * 10}%" }
                    dialogs.showChoiceDialog(title, volumes, -1, OptionMenuAction(index, target as MainActivity))
                }
                3 -> run {
                    // Clears only this sound's source/name/volume.
                    for (k in listOf("ec_src_", "ec_name_", "ec_vol_")) Core.set(k + EarconPlayer.soundNames[index], "")
                    (target as MainActivity).updateSoundRow(index)
                    Toast.makeText(target as MainActivity, (target as MainActivity).localized(R.string.snd_reset_done, data as String), Toast.LENGTH_SHORT).show()
                }
                }
            }
            else -> run {
                val label = p1 as String
                // A blank label leaves the list unsaved and unchanged.
                if (!label.isBlank()) {
                    // Rename the n-th entry in place, keeping its action; save + refresh the view.
                    val list = target as JSONArray
                    // The shared JSONArray is changed in place, so the whole array, other entries
                    // included, is what gets saved next.
                    list.getJSONObject(index).put("label", label.trim())
                    Core.call(Core.EV_LABELS_SET, s = JSONObject().put("labels", list).toString())
                    (data as SettingsManager).activity.refreshList()
                }
            }
        }
    }
}
