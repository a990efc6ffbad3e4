/*
 * Drives multi-step dialogs that fill in a JSON action settings object, and mode picks the step.
 * Each step reads or writes fields such as extra, mode, value or param on the shared settings
 * object. It then either opens the next dialog, with a JsonValueWriter, another MenuChoiceAction
 * or a ProfileEditAction as its handler, or calls callback to finish. The no-argument invoke
 * serves modes 1, 2, 5, 6 and 7, plus the click-target choice in its default. The one-argument
 * invoke serves modes 0 and 3, plus the parameter step in its default, so a chain can move between
 * both forms.
 */
package app.settings;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.collections.ArraysKt;

import org.json.JSONObject;

/**
 * Arity 1 is declared, but both invoke forms are used, depending on mode.
 */
public final class MenuChoiceAction extends Lambda implements Function1, Function0 {

    public final MainActivity activity;
    public final JSONObject settings;
    /**
     * Runs when the chain ends. Mode 0 also requires it to be a ConstraintUpdateAction.
     */
    public final Function0 callback;
    // Selects which of the actions this instance performs.
    public final int mode;

    public MenuChoiceAction(MainActivity activity, JSONObject settings, Function0 callback, int mode) {
        super(1);
        this.mode = mode;
        this.activity = activity;
        this.settings = settings;
        this.callback = callback;
    }

    /**
     * Identical to the constructor above apart from the order of the settings and activity
     * parameters.
     */
    public MenuChoiceAction(JSONObject settings, MainActivity activity, Function0 callback, int mode) {
        super(1);
        this.mode = mode;
        this.settings = settings;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Fixes mode 4, which the no-argument invoke handles in its default branch as the click or
     * long-click choice.
     */
    public MenuChoiceAction(JSONObject settings, Function0 callback, MainActivity activity) {
        super(1);
        this.mode = 4;
        this.settings = settings;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            // Modes 1 and 2 differ only in the dialog title and the JsonValueWriter kind (0 or 1).
            // The current extra value, empty when absent, pre-fills the input.
            case 1: {
                MainActivity activity = this.activity;
                DialogHelper dialog = activity.dialogs();
                String title = activity.str(R.string.setting_value);
                JSONObject settings = this.settings;
                String extra = settings.optString("extra");
                Intrinsics.checkNotNullExpressionValue(extra, "optString(...)");
                DialogHelper.showInputDialog(dialog, title, extra, (String) null, false, new JsonValueWriter(settings, callback, 0), 28);
                return Unit.INSTANCE;
            }
            case 2: {
                MainActivity activity = this.activity;
                DialogHelper dialog = activity.dialogs();
                String title = activity.str(R.string.notif_title);
                JSONObject settings = this.settings;
                String extra = settings.optString("extra");
                Intrinsics.checkNotNullExpressionValue(extra, "optString(...)");
                DialogHelper.showInputDialog(dialog, title, extra, (String) null, false, new JsonValueWriter(settings, callback, 1), 28);
                return Unit.INSTANCE;
            }
            case 5: {
                JSONObject settings = this.settings;
                // Only extra equal to "SET" asks for a level, pre-filled with value or 50 when
                // value is absent; any other extra finishes at once through callback.
                if (Intrinsics.areEqual(settings.optString("extra"), "SET")) {
                    MainActivity activity = this.activity;
                    String title = activity.str(R.string.vol_level);
                    String value = String.valueOf(settings.optInt("value", 50));
                    JsonValueWriter input = new JsonValueWriter(settings, this.callback, 5);
                    DialogHelper.showInputDialog(activity.dialogs(), title, value, (String) null, true, input, 20);
                    return Unit.INSTANCE;
                }
                this.callback.invoke();
                return Unit.INSTANCE;
            }
            case 6: {
                MainActivity activity = this.activity;
                int title = R.string.vol_change;
                String[] names = ActionRegistry.volumeNames;
                int[] labels = ActionRegistry.volumeLabelIds;
                JSONObject settings = this.settings;
                // Lets the user pick a volume name into extra, then continues with a mode-5
                // action, so a "SET" pick goes on to ask for the level.
                MainActivity.chooseValue(activity, settings, title, names, labels, "extra", new MenuChoiceAction(settings, activity, this.callback, 5));
                return Unit.INSTANCE;
            }
            case 7: {
                JSONObject settings = this.settings;
                // Same pattern as mode 5, but it keys on mode equal to "LEVEL" and records the
                // level with JsonValueWriter kind 6.
                if (Intrinsics.areEqual(settings.optString("mode"), "LEVEL")) {
                    MainActivity activity = this.activity;
                    String title = activity.str(R.string.vol_level);
                    String value = String.valueOf(settings.optInt("value", 50));
                    JsonValueWriter input = new JsonValueWriter(settings, this.callback, 6);
                    DialogHelper.showInputDialog(activity.dialogs(), title, value, (String) null, true, input, 20);
                    return Unit.INSTANCE;
                }
                this.callback.invoke();
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.activity;
                DialogHelper dialog = activity.dialogs();
                String title = activity.str(R.string.ui_target_title);
                // Choices are ordered click, then long click, and JsonValueWriter kind 7 records
                // the pick.
                List choices = ArraysKt.asList(new String[]{activity.str(R.string.ui_click), activity.str(R.string.ui_long_click)});
                JsonValueWriter selection = new JsonValueWriter(this.settings, this.callback, 7);
                dialog.showChoiceDialog(title, choices, -1, selection);
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (this.mode) {
                case 0: {
                    int which = ((Number) arg).intValue();
                    // The index picks a condition spec from screenEvents, and the spec's ask
                    // ordinal decides how its parameter is collected before ProfileEditAction mode
                    // 0 appends the condition.
                    PrefSpec spec = (PrefSpec) ActionRegistry.screenEvents.get(which);
                    ConstraintUpdateAction next = (ConstraintUpdateAction) this.callback;
                    JSONObject grp = this.settings;
                    MainActivity activity = this.activity;
                    ProfileEditAction input = new ProfileEditAction(spec, grp, next, activity, 0);
                    switch (spec.ask.ordinal()) {
                        case 2: {
                            String title = activity.str(R.string.c_time_range);
                            String hint = activity.str(R.string.time_range_hint);
                            ForwardingCallback forward = new ForwardingCallback(input, 1);
                            // Ordinal 2 asks for a time range pre-filled with "22:00-06:00".
                            // Ordinal 5 gets the value from the activity's selection request. Any
                            // other ordinal passes "", so the condition is saved without a param.
                            DialogHelper.showInputDialog(activity.dialogs(), title, "22:00-06:00", hint, false, forward, 24);
                            break;
                        }
                        case 5: {
                            ForwardingCallback forward = new ForwardingCallback(input, 0);
                            activity.requestSelection(forward);
                            break;
                        }
                        default: {
                            input.invoke("");
                            break;
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 3: {
                    int which = ((Number) arg).intValue();
                    // which is offset by navGranularities.getFirst(), 1; with which 3 it reads
                    // granularityNames[4], and an index past the end throws.
                    String mode = SettingsManager.granularityNames[SettingsManager.navGranularities.getFirst() + which];
                    JSONObject settings = this.settings;
                    // Writes the chosen granularity name to mode, then asks for next or previous,
                    // which JsonValueWriter kind 2 records.
                    settings.put("mode", mode);
                    MainActivity activity = this.activity;
                    String title = activity.str(R.string.nav_dir_title);
                    List options = ArraysKt.asList(new String[]{activity.str(R.string.nav_dir_next), activity.str(R.string.nav_dir_prev)});
                    JsonValueWriter selection = new JsonValueWriter(settings, this.callback, 2);
                    activity.dialogs().showChoiceDialog(title, options, -1, selection);
                    return Unit.INSTANCE;
                }
                default: {
                    String param = (String) arg;
                    Intrinsics.checkNotNullParameter(param, "it");
                    // Stores the text as param, then asks for a mode from modeNames. chooseOption
                    // receives callback to run afterwards, with 192 passed through unchanged.
                    this.settings.put("param", param);
                    Function0 next = this.callback;
                    MainActivity activity = this.activity;
                    String[] names = ActionRegistry.modeNames;
                    int[] labels = ActionRegistry.modeLabelIds;
                    MainActivity.chooseOption(next, activity, this.settings, R.string.mode_title, names, labels, null, 192);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same rethrow as in the menu action: the erased cast lets any Throwable leave unwrapped.
        throw (T) thrown;
    }
}
