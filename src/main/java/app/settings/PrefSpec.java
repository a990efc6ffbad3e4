/*
 * Holds a label, an int pref and an ActionCategory. The two-argument constructor defaults the
 * category to NONE, and a null category is rejected.
 */
package app.settings;

import kotlin.jvm.internal.Intrinsics;

public final class PrefSpec {
    public final ActionCategory ask;
    public final String label;
    public final int pref;

    public PrefSpec(String label, int pref) {
        this(label, pref, ActionCategory.NONE);
    }

    public PrefSpec(String label, int pref, ActionCategory ask) {
        Intrinsics.checkNotNullParameter(ask, "ask");
        this.label = label;
        this.pref = pref;
        this.ask = ask;
    }
}
