/*
 * Saves one entry when its dialog's button is clicked. It writes the from and to text and three
 * option flags into entry, places entry in the entries array and saves the array through
 * SettingsManager.saveEntries. It warns when that call reports regex problems, then shows a toast
 * and calls refresh.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.Toast;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaveWordListener implements DialogInterface.OnClickListener {
    public final JSONObject entry;
    public final String from;
    public final String to;
    public final boolean[] options;
    public final int index;
    public final JSONArray array;
    public final SettingsManager owner;

    public SaveWordListener(JSONObject entry, String from, String to, boolean[] options, int index, JSONArray array, SettingsManager owner) {
        this.entry = entry;
        this.from = from;
        this.to = to;
        this.options = options;
        this.index = index;
        this.array = array;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        try {
            // options must have at least three flags, read as word, case and regex in that order.
            // put returns the same entry, so put and entry are one object.
            JSONObject put = this.entry.put("from", this.from).put("to", this.to).put("word", this.options[0]).put("case", this.options[1]).put("regex", this.options[2]);
            // A non-negative index replaces the entry being edited in place; a negative one
            // appends a new entry at the end.
            if (this.index >= 0) {
                this.array.put(this.index, put);
            } else {
                this.array.put(put);
            }
            String counts = SettingsManager.saveEntries(this.owner, this.array);
            // Example: "2,..." yields 2 and the warning below. A null result, an empty string or a
            // non-numeric first field all count as 0.
            List parts = counts != null ? StringsKt.split(counts, new char[]{','}, false, 0) : null;
            String first;
            Integer intOrNull;
            // The first comma-separated field is the count of invalid regex entries.
            int intValue = (parts != null && (first = (String) CollectionsKt.firstOrNull(parts)) != null && (intOrNull = StringsKt.toIntOrNull(first)) != null) ? intOrNull.intValue() : 0;
            MainActivity mainActivity = this.owner.activity;
            if (intValue > 0) {
                mainActivity.dialogs().showMessage(this.owner.getText(R.string.pr_opt_regex), this.owner.getText(R.string.pr_bad_regex));
            }
            Toast.makeText(mainActivity, this.owner.getText(R.string.pr_saved, this.owner.formatEntry(put)), 0).show();
            mainActivity.refresh();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
