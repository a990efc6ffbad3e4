package app.settings;

import android.widget.Toast;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;

/**
 * invoke(): mode 1 resets a gesture, mode 2 lists the languages with the selected
 * one marked, other modes show the engine status text. invoke(action) adds an action to
 * the gesture. {@code gesture} holds the gesture key, language code or status
 * text, depending on the mode.
 */
public final class GestureTask extends Lambda implements Function1, Function0 {
    public final int mode;
    public final MainActivity activity;
    public final String gesture;

    public GestureTask(int mode, MainActivity activity, String gesture) {
        super(1);
        this.mode = mode;
        this.activity = activity;
        this.gesture = gesture;
    }

    /**
     * The two-argument form always gives mode 1, the reset. Note its parameter order differs from
     * the other constructor.
     */
    public GestureTask(MainActivity activity, String gesture) {
        super(1);
        this.mode = 1;
        this.gesture = gesture;
        this.activity = activity;
    }

    @Override public Object invoke() {
        String key = this.gesture;
        MainActivity a = this.activity;
        switch (this.mode) {
            case 1: {
                Core.resetGesture(key);
                a.reloadGestures();
                a.showNotice(a.text(R.string.gx_reset_done, a.gestureLabel(key)));
                return Unit.INSTANCE;
            }
            case 2: {
                // LANGUAGE_NAMES and LANGUAGE_CODES need an entry for every index produced by
                // IntRange(0, 20), or the loop throws.
                IntProgression indices = new IntRange(0, 20);
                ArrayList items = new ArrayList<>(
                        CollectionsKt.collectionSizeOrDefault(indices, 10));
                IntProgressionIterator iterator = (IntProgressionIterator) indices.iterator();
                while (iterator.hasNext()) {
                    int i = iterator.nextInt();
                    String name = a.text(MainActivity.LANGUAGE_NAMES[i]);
                    // Only the entry whose code matches key through Intrinsics.areEqual gets the selected
                    // label. The rest get null.
                    String selected = Intrinsics.areEqual(MainActivity.LANGUAGE_CODES[i], key) ?
                            a.text(R.string.lang_selected) : null;
                    items.add(new Pair(name, selected));
                }
                return items;
            }
            default: {
                DialogHelper dlg = a.dialogs();
                String title = a.text(R.string.eng_status_title);
                // In status modes, gesture holds the message text itself, not a key.
                String msg = key;
                dlg.showMessage(title, msg);
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object invoke(Object action) {
        JSONObject obj = (JSONObject) action;
        Intrinsics.checkNotNullParameter(obj, "o");
        MainActivity aa = this.activity;
        String key = this.gesture;
        // The action is appended to the stored array, so adding the same action twice keeps both
        // copies.
        JSONArray arr = MainActivity.loadArray(key);
        arr.put(obj);
        aa.saveArray(key, arr);
        String label = aa.actionLabel(obj);
        Object[] fmtArgs = new Object[1];
        fmtArgs[0] = label;
        String msg = aa.text(R.string.gx_added, fmtArgs);
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(aa, msg, 0).show();
        // The editor reopens only after the array has been saved.
        MainActivity.openGestureEditor(aa, key);
        return Unit.INSTANCE;
    }
}
