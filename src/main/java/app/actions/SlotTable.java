/*
 * Keeps a small copy-on-write array of index-to-table slots that is searched linearly.
 */
package app.actions;

import java.util.Arrays;

public final class SlotTable {
    public volatile CacheSlot[] slots;

    public SlotTable() {
        this.slots = new CacheSlot[0];
    }

    /**
     * Returns null when no slot has the index.
     */
    public ConcurrentSlotTable findMap(int display) {
        for (CacheSlot s : slots) {
            if (s.index == display) return s.nodeMap;
        }
        return null;
    }

    /**
     * For an unknown index, adds a table built with 256 by publishing a one-longer copy of the
     * array through the volatile field, so readers see either the old or the new array.
     */
    public ConcurrentSlotTable findOrAddMap(int newIdx) {
        ConcurrentSlotTable m = findMap(newIdx);
        if (m == null) {
            m = new ConcurrentSlotTable(256);
            CacheSlot[] old = slots;
            CacheSlot[] o;
            o = Arrays.copyOf(old, old.length + 1);
            o[o.length - 1] = new CacheSlot(newIdx, m);
            slots = o;
        }
        return m;
    }
}
