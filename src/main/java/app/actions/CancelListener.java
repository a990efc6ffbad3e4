package app.actions;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs the callback when the dialog is cancelled, for example by back or an outside tap.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {

    public final n.a_2 callback;

    public CancelListener(n.a_2 callback) {
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(callback, "$cancelled");
        callback.a();
    }
}
