/*
 * Saves a gesture's constraint array and refreshes its list at index when invoked; mode 0 also
 * shows the gx_constraint_added toast, any other mode stays silent.
 */
package app.settings;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;

/**
 * Callback that saves a gesture's constraints and refreshes its list.
 */
public final class ConstraintUpdateAction extends Lambda implements Function0 {
    public final int mode;
    public final MainActivity activity;
        public final String gestureName;
        public final int index;
        /**
         * Held by reference, so changes the caller makes to this array before invoke are what gets
         * saved.
         */
        public final JSONArray constraints;

        public ConstraintUpdateAction(MainActivity a, String gName, JSONArray constraints, int index,
                int i) {
            super(0);
            this.mode = i;
            this.activity = a;
            this.gestureName = gName;
            this.constraints = constraints;
            this.index = index;
        }

        @Override
        public final Object invoke() {
            int index = this.index;
            String gestureName = this.gestureName;
            MainActivity a = this.activity;
            JSONArray constraints = this.constraints;

            // ConstraintActionListener creates mode 0 for adding a constraint and mode 1 for
            // editing one.
            switch (mode) {
                case 0:
                    int[] ids = MainActivity.ids;
                    a.saveConstraints(gestureName, constraints);
                    a.showToast(a.text(R.string.gx_constraint_added));
                    a.refreshList(gestureName, index);
                    return Unit.INSTANCE;

                default:
                    int[] ids2 = MainActivity.ids;
                    a.saveConstraints(gestureName, constraints);
                    a.refreshList(gestureName, index);
                    return Unit.INSTANCE;
            }
        }
}
