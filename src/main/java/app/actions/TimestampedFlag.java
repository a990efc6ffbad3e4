/*
 * Immutable pair of a long and a boolean; FocusTracker uses it to queue a node id with its show
 * flag.
 */
package app.actions;

public final class TimestampedFlag {

    public final long timestamp;
    public final boolean flag;

    public TimestampedFlag(long timestamp, boolean flag) {
        this.timestamp = timestamp;
        this.flag = flag;
    }
}
