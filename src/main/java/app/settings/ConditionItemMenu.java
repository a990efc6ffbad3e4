/*
 * Takes the index of a condition picked from a list and shows a dialog titled with that
 * condition's label, offering invert and delete. The pick from that dialog goes to a
 * ConditionRemover built from the same conditions array, rule, groups, rule id and position, so
 * the second step works on the very JSON objects this step read. Any throwable from the steps is
 * rethrown unwrapped through sneakyThrow.
 */
package app.settings;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Opens the invert/delete menu for the picked condition. */
public final class ConditionItemMenu extends Lambda implements Function1 {
    public final JSONArray conditions;
    public final int position;
    public final MainActivity activity;
    public final JSONObject rule;
    public final JSONArray groups;
    public final String ruleId;

    public ConditionItemMenu(
            JSONArray conditions,
            MainActivity activity,
            JSONObject rule,
            String ruleId,
            JSONArray groups,
            int position) {
        super(1);
        this.conditions = conditions;
        this.activity = activity;
        this.rule = rule;
        this.ruleId = ruleId;
        this.groups = groups;
        this.position = position;
    }

    @Override
    public final Object invoke(Object choice) {
        try {
            int opt = ((Number) choice).intValue();
            // getJSONObject throws a JSONException when opt is outside the array or the entry is
            // not an object, and sneakyThrow passes it on as it is.
            JSONObject condition = this.conditions.getJSONObject(opt);
            MainActivity a = this.activity;
            DialogHelper dh = a.dialogs();
            Intrinsics.checkNotNull(condition);
            String condLabel = a.conditionLabel(condition);
            String invertLabel = a.text(R.string.cond_invert);
            // The order of labels is the contract with ConditionRemover: index 0 is invert and
            // index 1 is delete, which it reads as 0 versus any other value.
            List labels = CollectionsKt.listOf(invertLabel, a.text(R.string.delete));
            dh.showChoiceDialog(
                    condLabel,
                    labels,
                    -1,
                    new ConditionRemover(condition, this.conditions, opt, this.rule, a, this.ruleId, this.groups, this.position));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // sneakyThrow never returns; its RuntimeException return type only lets this line be a
            // throw statement.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
