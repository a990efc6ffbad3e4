/*
 * Forwards a string argument to the delegate, unchanged in mode 0 and with every space character
 * removed in any other mode.
 */
package app.settings;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

/**
 * Passes a string on to a delegate, in mode 1 with all spaces removed.
 */
public final class ForwardingCallback extends Lambda implements Function1 {
    public final int mode;
    public final Function1 delegate;

        public ForwardingCallback(ProfileEditAction action, int i) {
            super(1);
            this.mode = i;
            this.delegate = action;
        }

        @Override
        public final Object invoke(Object value) {
            switch (mode) {
                case 0:
                    String condition = (String) value;
                    Intrinsics.checkNotNullParameter(condition, "it");
                    // Unit is returned whatever the delegate gives back.
                    delegate.invoke(condition);
                    return Unit.INSTANCE;
                default:
                    Object transformed;
                    String text = (String) value;
                    Intrinsics.checkNotNullParameter(text, "v");
                    // Only the literal space is removed, not tabs or other whitespace; for example
                    // "12 34 5" becomes "12345".
                    transformed = StringsKt.replace(text, " ", "", false);
                    delegate.invoke(transformed);
                    return Unit.INSTANCE;
            }
        }
}
