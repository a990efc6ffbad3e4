/*
 * Immutable description of one action or condition kind. The masked constructor applies defaults
 * and then delegates to the main one.
 */
package app.settings;

import kotlin.jvm.internal.Intrinsics;

/**
 * A setting bounded by min and max, with an action category and an enabled flag.
 */
public final class ActionSpec {
    public final ActionCategory ask;
    public final boolean enabled;
    public final String label;
    public final int max;
    /**
     * MainActivity reads min as the string resource for an action's name and dialog title.
     */
    public final int min;

    public ActionSpec(String label, int min, int max, ActionCategory ask, boolean enabled) {
        // ask must not be null; label may be.
        Intrinsics.checkNotNullParameter(ask, "ask");
        this.label = label;
        this.min = min;
        this.max = max;
        this.ask = ask;
        this.enabled = enabled;
    }

    // Bits 8 and 16 of mask select the defaults for ask and enabled.
    public ActionSpec(String label, int min, int max, ActionCategory ask, boolean enabled, int mask) {
        // For example, mask 24 forces NONE and false, while mask 0 keeps both arguments.
        this(label, min, max, (mask & 8) != 0 ? ActionCategory.NONE : ask, (mask & 0x10) != 0 ? false : enabled);
    }
}
