package app.label;

import android.widget.TextView;

/** Small accessibility helpers. */
public abstract class Accessibility {
    /** Marks the TextView as a heading for accessibility services. */
    public static void markAsHeading(TextView v) {
        // Lets screen readers jump to this view when moving by headings.
        v.setAccessibilityHeading(true);
    }
}
