/*
 * Drives the per-profile gesture menu. Called with no arguments, it opens a plain three-row list
 * titled with the gesture's label. The picked row reaches invoke(choice), which loads the
 * profile's JSON and edits its "gestures" object. It then passes the result to
 * SettingsManager.appendLog and calls refresh, or it leaves the save to a SaveGestureTask when an
 * action must be picked first.
 */
package app.settings;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.collections.ArraysKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used in two steps. As invoke(), it opens the menu for a gesture. As invoke(choice), it applies the
 * choice, and in that instance key holds the profile and value holds the gesture.
 */
public final class GestureMenuAction extends Lambda implements Function1, Function0 {
    public final String key;
    public final String value;
    public final SettingsManager owner;

    public GestureMenuAction(SettingsManager owner, String key, String value) {
        super(1);
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public Object invoke() {
        SettingsManager settingsManager = this.owner;
        // The menu's action gets the two strings swapped: the profile first, the gesture second.
        settingsManager.activity.dialogs().showChoiceDialog(settingsManager.activity.gestureLabel(this.key), ArraysKt.asList(new String[]{settingsManager.getText(R.string.pf_general), settingsManager.getText(R.string.pf_g_nothing), settingsManager.getText(R.string.pf_g_pick)}), -1, new GestureMenuAction(settingsManager, this.value, this.key));
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object choice) {
        try {
            int intValue = ((Number) choice).intValue();
            SettingsManager settingsManager = this.owner;
            String profile = this.key;
            JSONObject loadProfile = SettingsManager.loadProfile(profile);
            JSONObject optJSONObject = loadProfile.optJSONObject("gestures");
            // A profile without a "gestures" object gets a fresh one, so every branch can write to
            // it.
            if (optJSONObject == null) {
                optJSONObject = new JSONObject();
            }
            MainActivity mainActivity = settingsManager.activity;
            String gesture = this.value;
            if (intValue == 0) {
                // Row 0 removes the gesture from this profile's map; the map is written back even
                // if it was new and empty.
                optJSONObject.remove(gesture);
                loadProfile.put("gestures", optJSONObject);
                SettingsManager.appendLog(settingsManager, profile, loadProfile);
                mainActivity.refresh();
            } else if (intValue == 1) {
                // Row 1 binds the gesture to an empty action array rather than removing it.
                optJSONObject.put(gesture, new JSONArray());
                loadProfile.put("gestures", optJSONObject);
                SettingsManager.appendLog(settingsManager, profile, loadProfile);
                mainActivity.refresh();
            } else {
                // Any other row saves nothing yet: SaveGestureTask receives the loaded map and
                // profile and writes them when it is invoked with an action.
                mainActivity.pickAction(new SaveGestureTask(optJSONObject, gesture, loadProfile, settingsManager, this.key));
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // put may throw the checked JSONException; it and any other throwable propagate
            // unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
