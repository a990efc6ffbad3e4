/*
 * Runs a no-argument callback when a dialog button is clicked, ignoring which dialog and which
 * button fired it.
 */
package app.actions;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements DialogInterface.OnClickListener {

    public final Function0 callback;
    public final int mode;

    public ActionClickListener(Function0 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Mode 0 and every other mode take the same path: both invoke the callback. No mode value
        // is rejected.
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(callback, "$cancelled");
                callback.invoke();
                return;
            default:
                Intrinsics.checkNotNullParameter(callback, "$ok");
                callback.invoke();
        }
    }
}
