/*
 * Callback tied to one constraint of a gesture, usable with no argument or with one string
 * argument. The no-argument invoke deletes the entry at index from the gesture's constraint array
 * and reopens the gesture. With an argument, mode 0 stores the text as the constraint's delay and
 * saves, while other modes open a three-option dialog for a SettingsManager host and hand the
 * ticks to SaveWordListener. host is a MainActivity or a SettingsManager depending on the
 * constructor, and each branch casts it to the type it needs.
 */
package app.settings;

import android.app.AlertDialog;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import app.screenreader.util.AppUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConstraintEditor extends Lambda implements Function1, Function0 {
    /**
     * Set by the constructor: 2 for the SettingsManager host, 1 and 0 for a MainActivity host;
     * only invoke(Object) reads it, taking the delay branch for 0.
     */
    public final int mode;
    public final Object host;
    public final JSONObject constraint;
    public final String gestureName;
        public final int index;
        public final JSONArray constraints;

        public ConstraintEditor(SettingsManager settings, JSONObject constraint, String gestureName,
                int index, JSONArray constraints) {
            super(1);
            this.mode = 2;
            this.host = settings;
            this.constraint = constraint;
            this.gestureName = gestureName;
            this.index = index;
            this.constraints = constraints;
        }

        public ConstraintEditor(JSONArray constraints, int index2, MainActivity activity,
                String gestureName, JSONObject constraint) {
            super(1);
            this.mode = 1;
            this.constraints = constraints;
            this.index = index2;
            this.host = activity;
            this.gestureName = gestureName;
            this.constraint = constraint;
        }

        public ConstraintEditor(JSONObject constraint, MainActivity activity, String gestureName,
            JSONArray constraints, int i) {
            super(1);
            this.mode = 0;
            this.constraint = constraint;
            this.host = activity;
            this.gestureName = gestureName;
            this.constraints = constraints;
            this.index = i;
        }

        // Removes the constraint at index and shows the gesture again
        @Override
        public Object invoke() {
            try {
                // A fresh array is built, so the caller's constraints array is left unchanged; an
                // index outside 0..length-1 copies every entry and removes nothing.
                JSONArray remaining = new JSONArray();
                JSONArray constraints = this.constraints;
                int length = constraints.length();
                for (int i = 0; i < length; i++) {
                    if (i != index) {
                        remaining.put(constraints.get(i));
                    }
                }
                int[] ids = MainActivity.ids;
                Object[] args = new Object[1];
                MainActivity activity = (MainActivity) host;
                String gestureName = this.gestureName;
                activity.saveConstraints(gestureName, remaining);
                JSONObject constraint = this.constraint;
                Intrinsics.checkNotNullExpressionValue(constraint, "$o");
                // The toast names the deleted constraint, formatted from the object kept in this
                // callback rather than from the saved array.
                args[0] = activity.formatConstraint(constraint);
                activity.showToast(activity.text(R.string.gx_deleted, args));
                MainActivity.openGesture(activity, gestureName);
                return Unit.INSTANCE;
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public Object invoke(Object value) {
            try {
                JSONObject constraint = this.constraint;
                Object host = this.host;
                int delay = 0;

                switch (mode) {
                    case 0: {
                        String text = (String) value;
                        Intrinsics.checkNotNullParameter(text, "v");
                        // Text that is not an integer, such as "abc", leaves delay at 0; a parsed
                        // number goes through coerceIn with the bounds 0 and 5000.
                        Integer parsed = StringsKt.toIntOrNull(text);
                        if (parsed != null) {
                            delay = AppUtils.coerceIn(parsed, 0, 5000);
                        }
                        // A delay of 0 removes the key rather than storing 0, so a constraint that
                        // never had a delay and one set to 0 end up the same.
                        if (delay == 0) {
                            constraint.remove("delay");
                        } else {
                            constraint.put("delay", delay);
                        }
                        int[] ids = MainActivity.ids;
                        JSONArray constraints = this.constraints;
                        MainActivity activity = (MainActivity) host;
                        String gestureName = this.gestureName;
                        activity.saveConstraints(gestureName, constraints);
                        activity.refreshList(gestureName, this.index);
                        return Unit.INSTANCE;
                    }

                    default: {
                        String componentName = (String) value;
                        Intrinsics.checkNotNullParameter(componentName, "to");
                        String[] choices = new String[3];
                        Object[] noArgs = new Object[0];
                        String[] labels = SettingsManager.granularityNames;
                        // This branch needs the SettingsManager host from the first constructor;
                        // its activity supplies the dialog's context.
                        SettingsManager gestureMultiPress = (SettingsManager) host;
                        choices[0] = gestureMultiPress.getText(R.string.pr_opt_word, noArgs);
                        choices[1] = gestureMultiPress.getText(R.string.pr_opt_case);
                        choices[2] = gestureMultiPress.getText(R.string.pr_opt_regex);
                        // Initial ticks come from the constraint: word defaults to on when absent,
                        // case and regex to off, since optBoolean without a default yields false.
                        boolean[] checked = {
                                constraint.optBoolean("word", true),
                                constraint.optBoolean("case"),
                                constraint.optBoolean("regex")
                        };
                        MainActivity mainActivity = gestureMultiPress.activity;
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                                .setTitle(gestureMultiPress.getText(R.string.pr_opts))
                                .setMultiChoiceItems((CharSequence[]) choices, checked, new MultiChoiceListener(checked));
                        // The same checked array given to MultiChoiceListener is passed here, so
                        // SaveWordListener sees that array as it stands when OK is pressed.
                        SaveWordListener saveWordListener = new SaveWordListener(constraint, this.gestureName, componentName, checked, this.index, this.constraints, gestureMultiPress);
                        // A null negative listener just closes the dialog, leaving the constraint
                        // untouched.
                        builder.setPositiveButton(android.R.string.ok, saveWordListener)
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        return Unit.INSTANCE;
                    }
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        // Rethrows checked JSON exceptions without declaring them
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
}
