/*
 * Loads settings data through Core: pronunciation entries, labels, per-app notification modes and
 * app profiles. Each loader returns an empty JSON value when the text is null or does not parse,
 * so callers never get null. Instance methods look up strings through the activity, build a
 * profile setting row, and read or write documents at a URI as UTF-8, showing a toast when that
 * fails. The action classes keep a reference to this object and call back into these helpers.
 */
package app.settings

import android.net.Uri
import android.widget.LinearLayout
import android.widget.Toast
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class SettingsManager(@JvmField val activity: MainActivity) {
    /**
     * Stored strings, in the same order as the labels from notificationModes(). Pick indices 0..3
     * select one of them.
     */
    val modes = listOf("full", "title", "silent", "off")

    companion object {
        // Same order as granularityNames, 16 entries each, so a single index picks both the label
        // and the name.
        val granularityLabels = intArrayOf(
            R.string.rd_gran_default, R.string.rd_gran_heading, R.string.rd_gran_control, R.string.rd_gran_word,
            R.string.rd_gran_char, R.string.rd_gran_line, R.string.rd_gran_para, R.string.rd_gran_link,
            R.string.rd_gran_button, R.string.rd_gran_list, R.string.rd_gran_table, R.string.rd_gran_row,
            R.string.rd_gran_col, R.string.rd_gran_landmark, R.string.rd_gran_rate, R.string.rd_gran_punct
        )
        @JvmField
        val granularityNames = arrayOf(
            "DEFAULT", "HEADING", "CONTROL", "WORD", "CHAR", "LINE", "PARAGRAPH", "LINK",
            "BUTTON", "LIST", "TABLE", "ROW", "COLUMN", "LANDMARK", "RATE", "PUNCTUATION"
        )

        // Covers 1..13 inclusive, HEADING through LANDMARK. It leaves out DEFAULT (0), RATE (14)
        // and PUNCTUATION (15).
        @JvmField val navGranularities = IntProgression.fromClosedRange(1, 13, 1)

        @JvmStatic
        fun loadEntries(): JSONArray {
            return try {
                // A null result is read as "[]", and malformed text gives an empty array.
                JSONArray(Core.call(2) ?: "[]")
            } catch (th: Throwable) {
                JSONArray()
            }
        }

        @JvmStatic
        fun saveEntries(y: SettingsManager, value: JSONArray): String? {
            // Returns Core's raw reply, which SettingsTask splits on commas into two counts.
            return Core.call(3, 0L, 0, value.toString())
        }

        fun loadLabels(): JSONArray {
            return try {
                // A missing "labels" key gives an empty array, not null.
                JSONObject(Core.call(9) ?: "{}").optJSONArray("labels") ?: JSONArray()
            } catch (th: Throwable) {
                JSONArray()
            }
        }

        fun loadAppSettings(): JSONObject {
            return try {
                val str = Core.get("notif_apps")
                // "" is read as "{}" because ProfileActions stores "" once the map is empty.
                JSONObject(if (str.isEmpty()) "{}" else str)
            } catch (th: Throwable) {
                JSONObject()
            }
        }

        @JvmStatic
        fun loadProfile(packageName: String): JSONObject {
            return try {
                val res = Core.call(5, 0L, 0, packageName)
                // Both null and "" become "{}".
                JSONObject(if (res != null) (if (res.isEmpty()) "{}" else res) else "{}")
            } catch (th: Throwable) {
                JSONObject()
            }
        }

        @JvmStatic
        fun showEntryEditor(y: SettingsManager, index: Int) {
            val entries = loadEntries()
            // Index -1 starts a new entry with "word" set to true. An index past the end makes
            // getJSONObject throw.
            val entry = if (index >= 0) entries.getJSONObject(index) else JSONObject().put("word", true)
            DialogHelper.showInputDialog(y.activity.dialogs(), y.getText(R.string.pr_from), entry.optString("from"), null, false, SoundSourcePicker(y, entry, index, entries))
        }

        @JvmStatic
        fun appendLog(y: SettingsManager, title: String, entry: JSONObject) {
            // Sends the title and the entry's JSON on separate lines through code 6, the same form
            // as "pkg\n" and "pkg\n{}" elsewhere.
            Core.call(6, 0L, 0, "$title\n$entry")
        }
    }

    fun getText(id: Int, vararg args: Any?): String {
        return activity.getString(id, *args)
    }

    fun formatEntry(label: JSONObject): String {
        return getText(R.string.pr_entry, label.optString("from"), label.optString("to"))
    }

    fun notificationModes(): List<String> {
        return listOf(getText(R.string.nt_full), getText(R.string.nt_title_only), getText(R.string.nt_silent), getText(R.string.nt_off))
    }

    fun buildSettingRow(packageName: String, key: String, label: String, modes: List<String>, labels: List<String>): LinearLayout {
        val json = loadProfile(packageName).optJSONObject("settings") ?: JSONObject()
        // If the key is absent, the row shows the general label. If the stored value is one of
        // modes, it shows the label at the same index, otherwise the raw value: with modes
        // ["a","b"] and labels ["A","B"], "b" shows "B" and "z" shows "z".
        return activity.dialogs().createRow(label, if (!json.has(key)) {
            getText(R.string.pf_general)
        } else {
            val indexOf = modes.indexOf(json.optString(key))
            if (indexOf >= 0) labels[indexOf] else json.optString(key)
        }, LoadChoiceTask(this, labels, json, key, modes, label, packageName))
    }

    fun readFileText(uri: Uri): String? {
        val text: String? = try {
            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                val buffer = ByteArrayOutputStream(Math.max(8192, inputStream.available()))
                inputStream.copyTo(buffer)
                String(buffer.toByteArray(), Charsets.UTF_8)
            }
        } catch (th: Throwable) {
            // A thrown error and a null stream both end here as null, and both show the failure
            // toast.
            null
        }
        if (text == null) {
            Toast.makeText(activity, getText(R.string.io_failed), Toast.LENGTH_SHORT).show()
        }
        return text
    }

    fun writeFileText(uri: Uri, text: String) {
        val ok = try {
            // Mode "wt" truncates the file first, so shorter text leaves no old bytes after it.
            activity.contentResolver.openOutputStream(uri, "wt")?.use {
                it.write(text.toByteArray(Charsets.UTF_8))
                true
            }
        } catch (th: Throwable) {
            null
        } != null
        val msg = if (ok) R.string.io_saved else R.string.io_failed
        Toast.makeText(activity, getText(msg), Toast.LENGTH_SHORT).show()
    }
}
