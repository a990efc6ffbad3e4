package app.settings;

import android.widget.Toast;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * a(): mode 1 resets a gesture, mode 2 lists the languages with the selected
 * one marked, other modes show the engine status text. b() adds an action to
 * the gesture. {@code gesture} holds the gesture key, language code or status
 * text, depending on the mode.
 */
public final class GestureTask extends o.d_2 implements n.l_2, n.a_2 {
    public final int mode;
    public final MainActivity activity;
    public final String gesture;

    public GestureTask(int mode, MainActivity activity, String gesture) {
        this.mode = mode;
        this.activity = activity;
        this.gesture = gesture;
    }

    /**
     * The two-argument form always gives mode 1, the reset. Note its parameter order differs from
     * the other constructor.
     */
    public GestureTask(MainActivity activity, String gesture) {
        this.mode = 1;
        this.gesture = gesture;
        this.activity = activity;
    }

    @Override public Object a() {
        String key = this.gesture;
        MainActivity a = this.activity;
        switch (this.mode) {
            case 1: {
                Core.resetGesture(key);
                a.reloadGestures();
                a.showNotice(a.text(R.string.gx_reset_done, a.gestureLabel(key)));
                return f.d_2.c;
            }
            case 2: {
                // LANGUAGE_NAMES and LANGUAGE_CODES need an entry for every index produced by
                // p.c_2(0, 20, 1), or the loop throws.
                p.a_2 intProgressionRange = new p.c_2(0, 20, 1);
                ArrayList items = new ArrayList<>(
                        g.i_2.w(intProgressionRange));
                p.b_2 intProgressionIterator = (p.b_2) intProgressionRange.iterator();
                while (intProgressionIterator.c) {
                    int i = intProgressionIterator.a();
                    String name = a.text(MainActivity.LANGUAGE_NAMES[i]);
                    // Only the entry whose code matches key through o.c_2.a gets the selected
                    // label. The rest get null.
                    String eff = o.c_2.a(MainActivity.LANGUAGE_CODES[i], key) ?
                            a.text(R.string.lang_selected) : null;
                    items.add(new f.a_2(name, eff));
                }
                return items;
            }
            default: {
                DialogHelper dlg = a.dialogs();
                String title = a.text(R.string.eng_status_title);
                // In status modes, gesture holds the message text itself, not a key.
                String msg = key;
                dlg.showMessage(title, msg);
                return f.d_2.c;
            }
        }
    }

    @Override
    public Object b(Object action) {
        JSONObject obj = (JSONObject) action;
        o.c_2.e(obj, "o");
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
        return f.d_2.c;
    }
}
