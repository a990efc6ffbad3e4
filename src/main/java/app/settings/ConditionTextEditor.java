/*
 * Checks one line of text from an input dialog and acts on it in one of two modes. The constructor
 * picks the mode: the order (activity, key, json, onDone) gives mode 0 and (activity, json, key,
 * onDone) gives mode 1, so the argument order alone decides the behaviour. Mode 0 opens a second
 * input dialog and hands the raw text, json and onDone to a ChoiceContinuation. Mode 1 writes the
 * trimmed text into json under key and then runs onDone. Blank text shows an error, as a toast in
 * mode 0 and as a notice in mode 1.
 */
package app.settings;

import android.widget.Toast;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.ChoiceContinuation;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Handles text entered in an input dialog. Mode 0 opens a second input
 * dialog that continues with the entered text; mode 1 stores the trimmed
 * text under {@code key}. Blank text only shows an error.
 */
public final class ConditionTextEditor extends Lambda implements Function1 {
    public final int mode;
    public final MainActivity activity;
    public final String key;
    public final JSONObject json;
    public final Function0 onDone;

    public ConditionTextEditor(MainActivity activity, String key, JSONObject json,
                               Function0 onDone) {
        super(1);
        // Mode 0 belongs to the (activity, key, json, onDone) order of arguments.
        this.mode = 0;
        this.activity = activity;
        this.key = key;
        this.json = json;
        this.onDone = onDone;
    }

    public ConditionTextEditor(MainActivity activity, JSONObject json, String key,
                               Function0 onDone) {
        super(1);
        // Mode 1 belongs to the (activity, json, key, onDone) order of arguments.
        this.mode = 1;
        this.activity = activity;
        this.json = json;
        this.key = key;
        this.onDone = onDone;
    }

    @Override public final Object invoke(Object tv) {
        try {
            JSONObject json = this.json;
            MainActivity a = this.activity;
            switch (this.mode) {
                case 0: {
                    String t = (String) tv;
                    // A null t makes this throw, and the catch below rethrows it unchanged.
                    Intrinsics.checkNotNullParameter(t, "t");
                    // When StringsKt.isBlank is true, only the error is shown. No dialog opens, json is
                    // untouched and onDone is not run.
                    if (StringsKt.isBlank(t)) {
                        Object[] emptyArgs0 = new Object[0];
                        Toast.makeText(a,
                                        a.text(R.string.tts_err_empty, emptyArgs0),
                                        Toast.LENGTH_SHORT).show();
                    } else {
                        DialogHelper d = a.dialogs();
                        String escapedTitle = a.text(R.string.yt_channel_q);
                        String str = key;
                        JSONObject escapedJson = json;
                        Function0 escapedCb = onDone;
                        // The text is passed on untrimmed, and onDone is handed over to the
                        // continuation rather than run here.
                        ChoiceContinuation dialogCallback = new ChoiceContinuation(escapedJson, t, escapedCb, 1);
                        DialogHelper.showInputDialog(d, escapedTitle, str, null, false, dialogCallback, 28);
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    String t = (String) tv;
                    Intrinsics.checkNotNullParameter(t, "v");
                    // isBlank is also true for text made only of whitespace, such as "   ", so
                    // nothing is stored for it.
                    if (StringsKt.isBlank(t)) {
                        Object[] emptyArgs0 = new Object[0];
                        a.showNotice(a.text(R.string.tts_err_empty, emptyArgs0));
                    } else {
                        // Surrounding whitespace is cut, so " abc " is stored as "abc". onDone
                        // runs only after the put succeeds.
                        json.put(key,
                                      StringsKt.trim(t).toString());
                        onDone.invoke();
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // A JSONException from put or any other throwable leaves here unwrapped, and onDone is
            // then not run.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
