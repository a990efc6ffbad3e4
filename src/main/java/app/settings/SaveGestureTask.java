/*
 * Finishes the pick branch of the gesture menu. Invoked with the chosen action, it binds the
 * gesture to that one action inside the already loaded profile. It then saves the profile under
 * pref through SettingsManager.appendLog and calls refresh on the activity.
 */
package app.settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaveGestureTask extends Lambda implements Function1 {
    public final JSONObject gestureMap;
    public final String gestureKey;
    public final JSONObject root;
    public final SettingsManager owner;
    public final String pref;

    public SaveGestureTask(JSONObject gestureMap, String gestureKey, JSONObject root, SettingsManager owner, String pref) {
        super(1);
        this.gestureMap = gestureMap;
        this.gestureKey = gestureKey;
        this.root = root;
        this.owner = owner;
        this.pref = pref;
    }

    @Override
    public final Object invoke(Object action) {
        try {
            Intrinsics.checkNotNullParameter(action, "act");
            // action must be a JSONObject; the gesture's previous array is replaced by a
            // one-element array, not extended.
            this.gestureMap.put(this.gestureKey, new JSONArray().put((JSONObject) action));
            this.root.put("gestures", this.gestureMap);
            SettingsManager.appendLog(this.owner, this.pref, this.root);
            this.owner.activity.refresh();
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // The checked JSONException from put and any other throwable propagate unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
