/*
 * Gesture group constants; reordering them shifts every page number.
 */
package app.actions;

/** The four gesture groups, in the order of the "group:N" pages (N = ordinal + 1). */
public enum GestureType {
    SWIPE,
    TWO_PART_SWIPE,
    TAP,
    MULTI_FINGER_SWIPE
}
