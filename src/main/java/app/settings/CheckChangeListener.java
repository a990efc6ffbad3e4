/*
 * Adapts a Kotlin one-argument function to Android's checked-change callback. A Switch built by
 * DialogHelper.createSwitch reports each new state to it as a boxed Boolean, and the button
 * argument is ignored.
 */
package app.settings;

import android.widget.CompoundButton;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Function1 listener;

    @Override 
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        Function1 onChange = this.listener;
        Intrinsics.checkNotNullParameter(onChange, "$onChange");
        onChange.invoke(Boolean.valueOf(checked));
    }

    public CheckChangeListener(Function1 listener) {
        this.listener = listener;
    }
}
