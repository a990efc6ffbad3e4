package app.settings;

import android.widget.Toast;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.ChoiceContinuation;

import org.json.JSONObject;

/**
 * Handles text entered in an input dialog. Mode 0 opens a second input
 * dialog that continues with the entered text; mode 1 stores the trimmed
 * text under {@code key}. Blank text only shows an error.
 */
public final class ConditionTextEditor extends o.d_2 implements n.l_2 {
    /**
     * mode is fixed by the constructor used. The two constructors differ only in the order of key
     * and json.
     */
    public final int mode;
    public final MainActivity activity;
    public final String key;
    public final JSONObject json;
    public final n.a_2 onDone;

    /**
     * The (activity, key, json, onDone) order selects mode 0. Swapping the middle arguments
     * selects the other constructor and mode 1.
     */
    public ConditionTextEditor(MainActivity activity, String key, JSONObject json,
                               n.a_2 onDone) {
        this.mode = 0;
        this.activity = activity;
        this.key = key;
        this.json = json;
        this.onDone = onDone;
    }

    public ConditionTextEditor(MainActivity activity, JSONObject json, String key,
                               n.a_2 onDone) {
        this.mode = 1;
        this.activity = activity;
        this.json = json;
        this.key = key;
        this.onDone = onDone;
    }

    @Override public final Object b(Object tv) {
        try {
            n.a_2 onDone = this.onDone;
            JSONObject json = this.json;
            MainActivity a = this.activity;
            switch (this.mode) {
                case 0: {
                    String t = (String) tv;
                    o.c_2.e(t, "t");
                    // When s.l_2.w is true, only the error is shown. No dialog opens, json is
                    // untouched and onDone is not run.
                    if (s.l_2.w(t)) {
                        Object[] emptyArgs0 = new Object[0];
                        Toast.makeText(a,
                                        a.text(R.string.tts_err_empty, emptyArgs0),
                                        Toast.LENGTH_SHORT).show();
                    } else {
                        DialogHelper d = a.dialogs();
                        String escapedTitle = a.text(R.string.yt_channel_q);
                        String str = key;
                        JSONObject escapedJson = json;
                        n.a_2 escapedCb = onDone;
                        // json and onDone go to the continuation together with the entered text,
                        // so this branch never calls onDone itself.
                        ChoiceContinuation dialogCallback = new ChoiceContinuation(escapedJson, t, escapedCb, 1);
                        DialogHelper.showInputDialog(d, escapedTitle, str, null, false, dialogCallback, 28);
                    }
                    return f.d_2.c;
                }
                default: {
                    String t = (String) tv;
                    o.c_2.e(t, "v");
                    if (s.l_2.w(t)) {
                        Object[] emptyArgs0 = new Object[0];
                        // Mode 1 reports the error through showNotice rather than the Toast used
                        // in mode 0.
                        a.showNotice(a.text(R.string.tts_err_empty, emptyArgs0));
                    } else {
                        json.put(key,
                                      s.d_2.O(t).toString());
                        onDone.a();
                    }
                    return f.d_2.c;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions from put pass through unchanged, and onDone is skipped.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
