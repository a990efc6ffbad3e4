/*
 * Bundles three callbacks for profile and condition editing. mode picks the one-argument
 * behaviour, and the four Object fields take a different meaning in each mode. Mode 0 appends a
 * condition built from a PrefSpec to a group's conds array, then runs a Function0. Mode 1 writes
 * the string chosen from an array into a JSONObject under a given key. Mode 2 (default) sets or
 * removes one entry in a stored profile's settings and hands the profile to appendLog. The
 * no-argument invoke ignores mode and opens a choice dialog over a value list.
 */
package app.settings;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfileEditAction extends Lambda implements Function1, Function0 {

    // Selects which of the actions this instance performs.
    public final int mode;
    /**
     * Per mode: items is the PrefSpec (0), the key string (1) or the SettingsManager (2). target
     * is the group JSON, the object written or the profile name. key is the Function0 run next (0
     * and 1) or the setting name. host is the activity, the String[] choices or the value list.
     */
    public final Object items;
    public final Object target;
    public final Object key;
    public final Object host;

    public ProfileEditAction(Object items, Object target, Serializable key, Object host, int mode) {
        super(1);
        this.mode = mode;
        this.items = items;
        this.target = target;
        this.key = key;
        this.host = host;
    }

    /**
     * Fields here suit the no-argument invoke: host is the activity, items the labels shown,
     * target the list of values and key the current value.
     */
    public ProfileEditAction(MainActivity host, ArrayList items, ArrayList target, String key) {
        super(1);
        this.mode = 2;
        this.host = host;
        this.items = items;
        this.target = target;
        this.key = key;
    }

    /**
     * Sets mode 1: host[which] is written into target under the key named by items, then key runs.
     */
    public ProfileEditAction(JSONObject target, String items, String[] host, Function0 key) {
        super(1);
        this.mode = 1;
        this.target = target;
        this.items = items;
        this.host = host;
        this.key = key;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = (MainActivity) this.host;
        DialogHelper dialog = activity.dialogs();
        String title = activity.str(R.string.ch_sound_title);
        String key = (String) this.key;
        List targets = (List) this.target;

        // The current value's position preselects the dialog row; a value missing from the list
        // gives index -1 and falls back to row 0.
        int index = targets.indexOf(key);
        int selected = index >= 0 ? index : 0;

        // ListSelectionTask kind 3 handles the pick, using the same target list.
        ListSelectionTask selection = new ListSelectionTask((ArrayList) targets, activity, 3);

        dialog.showChoiceDialog(title, (List) items, selected, selection);

        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object arg) {
        try {
            Object host = this.host;
            Object key = this.key;
            Object target = this.target;
            Object items = this.items;
            switch (this.mode) {
                case 0: {
                    String param = (String) arg;
                    Intrinsics.checkNotNullParameter(param, "param");
                    JSONObject cond = new JSONObject().put("type", ((PrefSpec) items).label);
                    // An empty param leaves the condition with only its type, such as {"type":
                    // label}.
                    if (param.length() > 0) cond.put("param", param);
                    JSONObject grp = (JSONObject) target;
                    JSONArray conds = grp.optJSONArray("conds");
                    // The conds array is created and attached on first use, and updateGroup runs
                    // only in that case, before the new condition is added.
                    if (conds == null) {
                        conds = new JSONArray();
                        grp.put("conds", conds);
                        MainActivity.updateGroup(grp, false);
                    }
                    conds.put(cond);
                    ((Function0) key).invoke();
                    return Unit.INSTANCE;
                }
                case 1: {
                    int which = ((Number) arg).intValue();
                    // which indexes the choices directly; an index out of range throws.
                    String value = ((String[]) host)[which];
                    ((JSONObject) target).put((String) items, value);
                    ((Function0) key).invoke();
                    return Unit.INSTANCE;
                }
                default: {
                    int which = ((Number) arg).intValue();
                    String[] names = SettingsManager.granularityNames;
                    SettingsManager sm = (SettingsManager) items;
                    sm.getClass();
                    // Loads the stored profile, and creates a settings object when the profile has
                    // none.
                    JSONObject profObj = SettingsManager.loadProfile((String) target);
                    JSONObject settings = profObj.optJSONObject("settings");
                    if (settings == null) settings = new JSONObject();
                    String name = (String) key;
                    // Choice 0 clears the override; the rest map onto the host list shifted by one.
                    if (which == 0) settings.remove(name);
                    else settings.put(name, ((List) host).get(which - 1));
                    // settings is put back so that a newly created object is attached, then the
                    // profile goes to appendLog and the activity refreshes. For example, which 3
                    // stores host item 2 under name.
                    profObj.put("settings", settings);
                    SettingsManager.appendLog(sm, (String) target, profObj);
                    sm.activity.refresh();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same rethrow pattern: the erased cast lets checked exceptions leave invoke unwrapped.
        throw (T) thrown;
    }
}
