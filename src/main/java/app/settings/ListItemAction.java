/*
 * Handles two kinds of list callback, chosen by kind, with owner cast to what that kind needs.
 * Kind 0 takes the row picked in an entry's menu; owner is the SettingsManager and position is the
 * entry's index in the saved entries array. Any other kind takes a checkbox state; owner is the
 * set of disabled positions, which is updated and written back as a sorted comma-separated string
 * under "rc_disabled".
 */
package app.settings;

import android.widget.Toast;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public final class ListItemAction extends Lambda implements Function1 {
    public final int kind;
    public final Object owner;
    public final int position;

    public ListItemAction(Object owner, int position, int kind) {
        super(1);
        this.kind = kind;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final Object invoke(Object value) {
        Object target = this.owner;
        int i = this.position;
        switch (this.kind) {
            case 0:
                // Entry menu: 0 opens the editor, anything else deletes the entry.
                int intValue = ((Number) value).intValue();
                SettingsManager settingsManager = (SettingsManager) target;
                if (intValue == 0) {
                    SettingsManager.showEntryEditor(settingsManager, i);
                } else {
                    String[] names = SettingsManager.granularityNames;
                    JSONArray loadEntries = SettingsManager.loadEntries();
                    // Removes by index from a fresh load of the array, so position must still
                    // match the saved order.
                    loadEntries.remove(i);
                    SettingsManager.saveEntries(settingsManager, loadEntries);
                    MainActivity mainActivity = settingsManager.activity;
                    // Duration 0 is a short toast.
                    Toast.makeText(mainActivity, settingsManager.getText(R.string.pr_deleted), 0).show();
                    mainActivity.refresh();
                }
                return Unit.INSTANCE;
            default:
                // Toggle: a checked item is removed from the disabled set, an unchecked one is added.
                boolean booleanValue = ((Boolean) value).booleanValue();
                Set set = (Set) target;
                if (booleanValue) {
                    set.remove(Integer.valueOf(i));
                } else {
                    // The set is changed in place, so whoever holds it sees the new state as well.
                    set.add(Integer.valueOf(i));
                }
                Core core = Core.INSTANCE;
                Intrinsics.checkNotNullParameter(set, "<this>");
                List list;
                // Sorting is skipped for zero or one element; larger sets must hold Comparable
                // values, Integers here.
                if (set.size() <= 1) {
                    list = CollectionsKt.toList(set);
                } else {
                    Comparable[] sorted = (Comparable[]) set.toArray(new Comparable[0]);
                    if (sorted.length > 1) {
                        Arrays.sort(sorted);
                    }
                    list = Arrays.asList(sorted);
                }
                // Example: a disabled set {5, 2} is stored as "2,5". Limit -1 means no truncation,
                // and an empty set stores an empty string.
                core.set("rc_disabled", CollectionsKt.joinToString(list, ",", "", "", -1, "...", null));
                return Unit.INSTANCE;
        }
    }
}
