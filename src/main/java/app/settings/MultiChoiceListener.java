/*
 * Mirrors each tick in a multi-choice dialog into the boolean array it was built with, at the
 * tapped row's index, so the array's holder sees the current choices.
 */
package app.settings;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    @Override 
    public final void onClick(DialogInterface dialog, int which, boolean selected) {
        boolean[] checked = this.checked;
        Intrinsics.checkNotNullParameter(checked, "$on");
        checked[which] = selected;
    }

    public MultiChoiceListener(boolean[] checked) {
        this.checked = checked;
    }
}
