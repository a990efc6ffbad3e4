/*
 * Passes the clicked index to a one-argument callback. Mode 1 dismisses the dialog before calling
 * it; mode 0 and every other mode leave the dialog open.
 */
package app.actions;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PickClickListener implements DialogInterface.OnClickListener {

    public final Function1 callback;
    public final int mode;

    public PickClickListener(Function1 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                Function1 callback = this.callback;
                Intrinsics.checkNotNullParameter(callback, "$pick");
                // For list items, which is the item position; for dialog buttons, it is a negative
                // button constant.
                callback.invoke(which);
                break;
            case 1:
                callback = this.callback;
                Intrinsics.checkNotNullParameter(callback, "$pick");
                dialog.dismiss();
                callback.invoke(which);
                break;
            default:
                callback = this.callback;
                Intrinsics.checkNotNullParameter(callback, "$pick");
                callback.invoke(which);
                break;
        }
    }
}
