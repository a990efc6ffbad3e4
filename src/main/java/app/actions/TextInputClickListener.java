/*
 * Dialog button listener that reads the text field's current contents and hands them to a
 * one-argument callback. Mode 0 and every other mode do the same thing.
 */
package app.actions;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TextInputClickListener implements DialogInterface.OnClickListener {

    public final EditText input;

    public final Function1 callback;
    public final int mode;

    public TextInputClickListener(Function1 callback, EditText text, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.input = text;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                Function1 callback = this.callback;
                Intrinsics.checkNotNullParameter(callback, "$ok");
                EditText input = this.input;
                Intrinsics.checkNotNullParameter(input, "$e");
                // Text is read at click time rather than at construction, so it reflects what was
                // typed; an empty field passes an empty string.
                callback.invoke(input.getText().toString());
                break;
            default:
                callback = this.callback;
                Intrinsics.checkNotNullParameter(callback, "$ok");
                input = this.input;
                Intrinsics.checkNotNullParameter(input, "$e");
                callback.invoke(input.getText().toString());
        }
    }
}
