package app.actions;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

/**
 * Both modes call the callback the same way; the mode only changes the name used in the null
 * check.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {

    public final n.a_2 callback;
    public final int mode;

    public ActionClickListener(n.a_2 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(callback, "$cancelled");
                callback.a();
                return;
            default:
                Intrinsics.checkNotNullParameter(callback, "$ok");
                callback.a();
        }
    }
}
