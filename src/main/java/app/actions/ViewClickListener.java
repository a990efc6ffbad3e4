/*
 * View click listener that runs a no-argument callback. Mode 0 and every other mode behave the
 * same, invoking the callback and ignoring which view was clicked.
 */
package app.actions;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ViewClickListener implements View.OnClickListener {

    public final Function0 callback;
    public final int mode;

    public ViewClickListener(Function0 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                Function0 callback = this.callback;
                Intrinsics.checkNotNullParameter(callback, "$onExit");
                callback.invoke();
                return;
            default:
                callback = this.callback;
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
        }
    }
}
