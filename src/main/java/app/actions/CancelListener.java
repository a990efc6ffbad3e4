/*
 * Runs a no-argument callback when a dialog is cancelled, for example by the back key or a touch
 * outside it.
 */
package app.actions;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CancelListener implements DialogInterface.OnCancelListener {

    public final Function0 callback;

    public CancelListener(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(callback, "$cancelled");
        callback.invoke();
    }
}
