package app.settings;

import callback.Function1;

import model.OpenAppResult;

import runtime.Checks;
import runtime.Lambda;

import text.StringUtils;

/**
 * Passes a string on to a delegate, in mode 1 with all spaces removed.
 */
public final class ForwardingCallback extends Lambda implements Function1 {
    public final int mode;
    public final Function1 delegate;

        /**
         * Mode 0 passes the string through unchanged and any other mode strips spaces first. The
         * delegate always gets a String.
         */
        public ForwardingCallback(ProfileEditAction action, int i) {
            super();
            this.mode = i;
            this.delegate = action;
        }

        @Override
        public final Object invoke(Object value) {
            switch (mode) {
                case 0:
                    String condition = (String) value;
                    Checks.isBlank(condition, "it");
                    delegate.invoke(condition);
                    return OpenAppResult.INSTANCE;
                default:
                    Object transformed;
                    String text = (String) value;
                    Checks.isBlank(text, "v");
                    // Only the space character is removed, so "a b c" becomes "abc" while tabs and
                    // other whitespace stay.
                    transformed = StringUtils.replace(text, " ", "");
                    delegate.invoke(transformed);
                    return OpenAppResult.INSTANCE;
            }
        }
}
