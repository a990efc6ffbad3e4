/*
 * Applies the invert or delete choice to a condition, changing the condition and rule JSON objects
 * in place rather than building new ones. After either change it saves groups under ruleId. It
 * then reads the rule's remaining "conds" to pick the editor to reopen: the condition editor while
 * any condition is left, or the item editor once none are.
 */
package app.settings;

import com.bralavan.screenreader.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Applies a condition menu choice: 0 inverts the condition, anything else
 * deletes it. Saves the groups and reopens the matching editor afterwards.
 */
public final class ConditionRemover extends Lambda implements Function1 {
    public final int index;
    public final JSONObject rule;
    public final MainActivity activity;
    public final String ruleId;
    public final JSONArray groups;
    public final JSONObject condition;
    public final JSONArray conditions;
    public final int position;

    public ConditionRemover(
            JSONObject condition,
            JSONArray conditions,
            int index,
            JSONObject rule,
            MainActivity activity,
            String ruleId,
            JSONArray groups,
            int position) {
        super(1);
        this.condition = condition;
        this.conditions = conditions;
        this.index = index;
        this.rule = rule;
        this.activity = activity;
        this.ruleId = ruleId;
        this.groups = groups;
        this.position = position;
    }

    @Override
    public final Object invoke(Object choice) {
        try {
            int op = ((Number) choice).intValue();
            JSONObject ruleJson = this.rule;
            switch (op) {
                case 0: {
                    // copy refers to the condition object itself, so the flip is made in place.
                    // optBoolean gives false for a missing "not", so the first invert stores true.
                    JSONObject copy = this.condition;
                    copy.put("not", !copy.optBoolean("not"));
                    break;
                }
                default: {
                    // Builds a new array without the entry at index and then puts it back as
                    // "conds". For example, with three conditions and index 1, entries 0 and 2
                    // remain.
                    JSONArray newConds = new JSONArray();
                    JSONArray oldConds = this.conditions;
                    int length = oldConds.length();
                    int i = 0;
                    while (i < length) {
                        if (i != this.index) {
                            newConds.put(oldConds.get(i));
                        }
                        i++;
                    }
                    // When the last condition is deleted, "conds", "logic" and "groups" are all
                    // removed from the rule, and break skips the put so no empty array is stored.
                    if (newConds.length() == 0) {
                        ruleJson.remove("conds");
                        ruleJson.remove("logic");
                        ruleJson.remove("groups");
                        break;
                    }
                    ruleJson.put("conds", newConds);
                }
            }
            // Saving happens on both branches and before an editor reopens.
            this.activity.saveArray(this.ruleId, this.groups);
            JSONArray copy2 = ruleJson.optJSONArray("conds");
            // optJSONArray gives null once "conds" was removed, so size is 0 and editItem is
            // chosen. After an invert the array is unchanged, so editConditions runs.
            int size = copy2 != null ? copy2.length() : 0;
            int pos = this.position;
            if (size > 0) {
                this.activity.editConditions(this.ruleId, pos);
            } else {
                this.activity.editItem(this.ruleId, pos);
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
