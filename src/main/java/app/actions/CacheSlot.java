/*
 * Immutable pairing of an index with its node table, searched by SlotTable.
 */
package app.actions;

public final class CacheSlot {
    public final int index;
    public final ConcurrentSlotTable nodeMap;

    public CacheSlot(int i, ConcurrentSlotTable m) {
        index = i;
        nodeMap = m;
    }
}
