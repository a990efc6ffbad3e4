/*
 * Carries out the entry picked from a constraint's menu within a gesture. The dialog position is
 * first mapped through actionIds to a fixed action id from 0 to 9, so the menu can list any subset
 * of actions in any order. Toggling logic and moving change the shared array or constraint in
 * place, then save under gestureName and refresh; removing and enabling go through MainActivity
 * methods; adding, editing, setting a delay and deleting open further dialogs whose callbacks save
 * later. JSON exceptions escape unchecked through rethrow.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.Toast;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the action chosen from the menu of a gesture's constraint.
 */
public final class ConstraintActionListener implements DialogInterface.OnClickListener {
    /**
     * Maps each dialog position to an action id; which must be a valid index into this list.
     */
    public final ArrayList actionIds;
        public final String gestureName;
        public final int index;
        public final MainActivity activity;
        public final JSONObject constraint;
        /**
         * The gesture's full constraint array, passed by reference to the callbacks created below
         * so their later saves write this same object.
         */
        public final JSONArray constraints;

        public ConstraintActionListener(ArrayList ids, MainActivity activity, JSONObject constraint,
                String gName, int index, JSONArray constraints) {
            this.actionIds = ids;
            this.activity = activity;
            this.constraint = constraint;
            this.gestureName = gName;
            this.index = index;
            this.constraints = constraints;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            try {
            int[] ids = MainActivity.ids;
            ArrayList actionIds = this.actionIds;
            Intrinsics.checkNotNullParameter(actionIds, "$ids");
            MainActivity activity = this.activity;
            Intrinsics.checkNotNullParameter(activity, "this$0");
            String gestureName = this.gestureName;
            Intrinsics.checkNotNullParameter(gestureName, "$g");
            JSONArray constraints = this.constraints;
            Intrinsics.checkNotNullParameter(constraints, "$a");

            int id = (Integer) actionIds.get(which);
            JSONObject constraint = this.constraint;
            int index = this.index;

            switch (id) {
                case 0: // Add constraint
                    Intrinsics.checkNotNull(constraint);
                    // Mode 0 of this callback saves, shows the gx_constraint_added toast and
                    // refreshes when it is invoked.
                    ConstraintUpdateAction callback = new ConstraintUpdateAction(activity, gestureName, constraints, index, 0);
                    DialogHelper dialogs = activity.dialogs();
                    String title = activity.text(R.string.gx_add_constraint);
                    Iterable<PrefSpec> actions = ActionRegistry.screenEvents;
                    // Labels follow the iteration order of ActionRegistry.screenEvents, so a
                    // chosen position lines up with the same entry of that list.
                    ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(actions, 10));
                    for (PrefSpec action : actions) {
                        labels.add(activity.text(action.pref));
                    }
                    dialogs.showChoiceDialog(title, labels, -1, new MenuChoiceAction(activity, constraint, callback, 0));
                    break;
                case 1:
                    activity.removeConstraint(gestureName, index);
                    break;
                case 2: // Toggle logic
                    // Any logic other than the exact string OR, including a missing key for which
                    // optString yields an empty string, is switched to OR, and OR is switched
                    // back.
                    MainActivity.setLogicOr(constraint, !Intrinsics.areEqual(constraint.optString("logic"), "OR"));
                    activity.saveConstraints(gestureName, constraints);
                    Toast.makeText(activity, activity.text(Intrinsics.areEqual(constraint.optString("logic"), "OR") ? R.string.logic_any : R.string.logic_all), Toast.LENGTH_SHORT).show();
                    activity.refreshList(gestureName, index);
                    break;
                case 3: // Disable
                    Intrinsics.checkNotNull(constraint);
                    activity.setConstraintEnabled(constraint, false);
                    break;
                case 4: // Enable
                    Intrinsics.checkNotNull(constraint);
                    activity.setConstraintEnabled(constraint, true);
                    break;
                case 5: // Edit
                    int[] categoryLabels = ActionRegistry.categoryLabelIds;
                    String typeName = constraint.optString("type");
                    Intrinsics.checkNotNullExpressionValue(typeName, "optString(...)");
                    // The constraint's type string selects its ActionSpec; an unknown type shows
                    // act_failed, with duration 0 being Toast.LENGTH_SHORT, instead of opening the
                    // editor.
                    ActionSpec setting = ActionRegistry.findAction(typeName);
                    if (setting == null) {
                        Toast.makeText(activity, activity.text(R.string.act_failed), 0).show();
                    } else {
                        // Mode 1 of the callback saves and refreshes without a toast.
                        ConstraintUpdateAction updateCallback = new ConstraintUpdateAction(activity, gestureName, constraints, index, 1);
                        activity.editConstraint(setting, constraint, updateCallback);
                    }
                    break;
                case 6: // Delay
                    DialogHelper helper = activity.dialogs();
                    String title2 = activity.text(R.string.delay_title);
                    // A constraint without a delay key pre-fills the input with 0.
                    String currentDelay = String.valueOf(constraint.optInt("delay", 0));
                    String hint = activity.text(R.string.delay_hint);
                    // This ConstraintEditor runs in mode 0, turning the entered text into the
                    // constraint's delay before saving.
                    ConstraintEditor delayCallback = new ConstraintEditor(constraint, activity, gestureName, constraints, index);
                    DialogHelper.showInputDialog(helper, title2, currentDelay, hint, true, delayCallback, 16);
                    break;
                case 7: // Move Up
                case 8: // Move Down
                    Integer actionId = (Integer) actionIds.get(which);
                    // Id 7 moves one place toward the start, id 8 one place toward the end; for
                    // example index 2 with Move Up gives target 1, and the two entries trade
                    // places through the two put calls.
                    int targetIndex = (actionId != null && actionId == 7) ? index - 1 : index + 1;
                    // targetIndex must name an existing entry, since getJSONObject throws a
                    // JSONException for a position outside the array.
                    JSONObject target = constraints.getJSONObject(targetIndex);
                    constraints.put(targetIndex, constraint);
                    constraints.put(index, target);
                    activity.saveConstraints(gestureName, constraints);
                    Intrinsics.checkNotNull(constraint);
                    String movedLabel = activity.formatConstraint(constraint);
                    // The toast position is one-based, so moving to index 1 reports 2.
                    int position = targetIndex + 1;
                    Toast.makeText(activity, activity.text(R.string.gx_moved, movedLabel, position), 0).show();
                    // Refreshes at the new index so the list follows the moved entry.
                    activity.refreshList(gestureName, targetIndex);
                    break;
                case 9: // Delete
                    DialogHelper dialogs2 = activity.dialogs();
                    String deleteTitle = activity.text(R.string.gx_delete);
                    Intrinsics.checkNotNull(constraint);
                    String deleteMessage = activity.formatConstraint(constraint);
                    String deletePositive = activity.text(R.string.delete);
                    // Removal is done by this editor's no-argument invoke, which copies every
                    // entry except index into a new array and saves that.
                    ConstraintEditor deleteCallback = new ConstraintEditor(constraints, index, activity, gestureName, constraint);
                    dialogs2.showConfirmDialog(deleteTitle, deleteMessage, deletePositive, deleteCallback);
                    break;
            }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        // Rethrows checked JSON exceptions without declaring them
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast is unchecked because of erasure, so the original throwable propagates as
            // is; the RuntimeException return type only lets callers write throw rethrow(...) so
            // the compiler sees the path end.
            throw (T) thrown;
        }
}
