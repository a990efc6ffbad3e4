/*
 * Walks an accessibility node tree depth-first, writing each node as a fixed 48-byte little-endian
 * record into one direct buffer and its texts as UTF-16 chars into another. collectTree resets
 * both counts and drives the walk; recordNode packs one node and also stores it in the caller's
 * open-addressing table under a key built from window id and node hash. Both buffers grow by
 * allocating a doubled buffer and copying, so a buffer reference taken before a dump can be stale
 * after it. The stacks and child array persist between dumps, so they are not reallocated on each
 * call.
 */
package app.actions;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.accessibility.AccessibilityNodeInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Output buffers for a dump of a node tree; reused across dumps. */
public final class TreeSnapshot {
    /**
     * Fits 1024 records of 48 bytes before its first doubling.
     */
    public ByteBuffer nodeBuffer = ByteBuffer.allocateDirect(48 * 1024).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Fits 65536 UTF-16 chars before its first doubling.
     */
    public ByteBuffer textBuffer = ByteBuffer.allocateDirect(128 * 1024).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Records written in the current dump; record i starts at byte i * 48.
     */
    public int nodeCount;
    /**
     * Counts chars, not bytes; the byte offset of the end is twice this.
     */
    public int textLength;
    /**
     * Reused for every node's bounds, so no Rect is allocated per node.
     */
    public final Rect r = new Rect();
    /**
     * Scratch for one node's kept children, enlarged to fit the largest child count seen.
     */
    public AccessibilityNodeInfo[] childBuf = new AccessibilityNodeInfo[64];

    // iterative DFS stacks of nodes and their depths
    public AccessibilityNodeInfo[] stkN = new AccessibilityNodeInfo[256];

    /**
     * Depth of the node at the same index in stkN; both arrays always grow together.
     */
    public int[] stkD = new int[256];

    /**
     * Callers put 0x1F between a node's text fields and 0x1E after its last one.
     */
    public void writeSeparator(char c) {
        ensureTextCapacity(1);
        textBuffer.putChar(textLength * 2, c);
        textLength++;
    }

    public void writeText(CharSequence s) {
        if (s == null) return;
        // Null writes nothing, leaving the field empty between its separators. At most 2000 chars
        // are kept, and separator chars inside the text become spaces so they cannot split fields.
        // Example: a 3000-char text adds 2000 to textLength.
        int n = Math.min(s.length(), 2000);
        ensureTextCapacity(n);
        int off = textLength * 2;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            textBuffer.putChar(off, (c == '\u001E' || c == '\u001F') ? ' ' : c);
            off += 2;
        }
        textLength += n;
    }

    /**
     * Doubles capacity until it fits, then copies only the chars written so far. Example: a
     * 131072-byte buffer with textLength 65000 and 2000 extra needs 134000 bytes, so it becomes
     * 262144 bytes.
     */
    public void ensureTextCapacity(int extraChars) {
        if ((textLength + extraChars) * 2 <= textBuffer.capacity()) return;
        int newCap = textBuffer.capacity() * 2;
        while (newCap < (textLength + extraChars) * 2) newCap *= 2;
        ByteBuffer nb = ByteBuffer.allocateDirect(newCap).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0, n = textLength * 2; i < n; i += 2) nb.putChar(i, textBuffer.getChar(i));
        textBuffer = nb;
    }

    /**
     * Returns false when digGen no longer equals myDigGen, checked after every 64th record, which
     * lets a newer dump cancel this one and leaves a partial dump in the buffers. Returns true
     * when the stack empties or maxNodes records are written.
     */
    public boolean collectTree(AccessibilityNodeInfo rootNode, int windowSystemId, ConcurrentSlotTable cache, int maxNodes, AtomicInteger digGen, int myDigGen) {
        nodeCount = 0;
        textLength = 0;
        // Once half of maxNodes records are written, or after 120 ms measured at each 64th record,
        // children not visible to the user stop being pushed for the rest of the walk.
        final int visibilityThreshold = maxNodes / 2;
        final long dfsStart = SystemClock.uptimeMillis();
        boolean hiddenSkipping = false;
        stkN[0] = rootNode;
        stkD[0] = 0;
        int sp = 1;
        while (sp > 0 && nodeCount < maxNodes) {
            // The popped slot is cleared so the stack keeps no reference to a finished node.
            AccessibilityNodeInfo n = stkN[--sp];
            final int depth = stkD[sp];
            stkN[sp] = null;
            recordNode(n, depth, cache, windowSystemId);
            // Because recordNode has just raised nodeCount, the mask test holds after records 64,
            // 128 and so on.
            if (digGen != null && (nodeCount & 63) == 0 && digGen.get() != myDigGen) {
                while (sp > 0) stkN[--sp] = null;
                return false;
            }

            if (!hiddenSkipping && (nodeCount >= visibilityThreshold || (nodeCount & 63) == 0 && (SystemClock.uptimeMillis() - dfsStart) > 120)) {
                hiddenSkipping = true;
            }
            // Nodes at depth 80 or deeper are recorded but their children are never visited.
            if (depth >= 80) continue;
            final int childCount = n.getChildCount();
            // Scratch array grows to fit the child count; each used slot is nulled again once its
            // child is pushed.
            if (childBuf.length < childCount) childBuf = new AccessibilityNodeInfo[childCount];
            int kept = 0;
            for (int i = 0; i < childCount; i++) {
                AccessibilityNodeInfo c = null;
                try {
                    // From API 33 children come through TouchUtils, otherwise through getChild; a
                    // child that throws or is null is skipped.
                    if (Build.VERSION.SDK_INT >= 33)
                        c = TouchUtils.getChildNode(n, i);
                    else c = n.getChild(i);
                } catch (Throwable ignored) {
                }
                if (c != null && (!hiddenSkipping || c.isVisibleToUser())) {
                    childBuf[kept++] = c;
                }
            }
            // Children are pushed last to first so the first child pops next, giving records in
            // document order: a node, then its whole first subtree, then the next sibling.
            for (int i = kept - 1; i >= 0; i--) {
                // When the stack is full, both arrays double together.
                if (sp == stkN.length) {
                    stkN = Arrays.copyOf(stkN, sp * 2);
                    stkD = Arrays.copyOf(stkD, sp * 2);
                }
                stkN[sp] = childBuf[i];
                stkD[sp] = depth + 1;
                sp++;
                childBuf[i] = null;
            }
        }
        while (sp > 0) stkN[--sp] = null;
        return true;
    }

    /**
     * Writes one 48-byte record of packed ints: hash, depth, flags, left, top, right, bottom,
     * gridRow, gridCol, rangePercent, gridRows, gridCols; then the node's texts to the text buffer.
     */
    public void recordNode(AccessibilityNodeInfo n, int depth, ConcurrentSlotTable cache, int sysId) {
        // Grows the node buffer by doubling and copies the written records int by int, 12 ints
        // each.
        if ((nodeCount + 1) * 48 > nodeBuffer.capacity()) {
            ByteBuffer nb = ByteBuffer.allocateDirect(nodeBuffer.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
            int ints = nodeCount * 12;
            for (int i = 0; i < ints; i++) nb.putInt(i * 4, nodeBuffer.getInt(i * 4));
            nodeBuffer = nb;
        }
        // Bits 0 to 16 hold node states, 17 and 18 collection info, 19 to 22 expand, collapse and
        // scroll actions, 23 a live region, 24 to 26 focused, context-clickable and dismissable,
        // 27 clickable spans in the text.
        int flags = 0;
        if (n.isVisibleToUser()) flags |= 1;
        if (n.isClickable()) flags |= 2;
        if (n.isLongClickable()) flags |= 1 << 2;
        if (n.isFocusable()) flags |= 1 << 3;
        if (n.isCheckable()) flags |= 1 << 4;
        if (n.isChecked()) flags |= 1 << 5;
        if (n.isSelected()) flags |= 1 << 6;
        if (n.isEnabled()) flags |= 1 << 7;
        if (n.isEditable()) flags |= 1 << 8;
        if (n.isScrollable()) flags |= 1 << 9;
        // Heading and screen-reader-focusable exist only from API 28, so on older devices those
        // bits stay clear.
        if (Build.VERSION.SDK_INT >= 28 && n.isHeading()) flags |= 1 << 10;
        if (n.isPassword()) flags |= 1 << 11;
        if (n.isMultiLine()) flags |= 1 << 12;
        if (n.isAccessibilityFocused()) flags |= 1 << 13;
        if (n.isImportantForAccessibility()) flags |= 1 << 14;
        if (Build.VERSION.SDK_INT >= 28 && n.isScreenReaderFocusable()) flags |= 1 << 15;
        if (n.isShowingHintText()) flags |= 1 << 16;
        int liveRegion = n.getLiveRegion();
        if (liveRegion != 0) flags |= 1 << 23;
        if (n.isFocused()) flags = flags | 1 << 24;
        if (n.isContextClickable()) flags = flags | 1 << 25;
        if (n.isDismissable()) flags = flags | 1 << 26;
        {
            CharSequence t = n.getText();
            if (t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), ClickableSpan.class).length != 0) {
                flags = flags | 1 << 27;
            }
        }
        AccessibilityNodeInfo.CollectionInfo ci = n.getCollectionInfo();
        AccessibilityNodeInfo.CollectionItemInfo ii = n.getCollectionItemInfo();
        if (ci != null) flags |= 1 << 17;
        if (ii != null) flags |= 1 << 18;
        // The action list is read only for scrollable nodes or nodes with children.
        if ((n.isScrollable() || n.getChildCount() > 0)) {
            for (AccessibilityNodeInfo.AccessibilityAction a : n.getActionList()) {
                int aid = a.getId();
                if (aid == AccessibilityNodeInfo.ACTION_EXPAND) flags |= 1 << 19;
                else if (aid == AccessibilityNodeInfo.ACTION_COLLAPSE) flags |= 1 << 20;
                else if (aid == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) flags |= 1 << 21;
                else if (aid == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) flags |= 1 << 22;
            }
        }
        n.getBoundsInScreen(r);
        AccessibilityNodeInfo.RangeInfo ri = n.getRangeInfo();
        // Stays -1 without range info or when max is not above min. Example: min 0, max 200,
        // current 50 gives 25.
        int rangePct = -1;
        if (ri != null) {
            float range = ri.getMax() - ri.getMin();
            if (range > 0) rangePct = (int) ((ri.getCurrent() - ri.getMin()) * 100f / range);
        }
        int hash = n.hashCode();
        int base = nodeCount * 48;
        nodeBuffer.putInt(base, hash);
        nodeBuffer.putInt(base + 4, depth);
        nodeBuffer.putInt(base + 8, flags);
        nodeBuffer.putInt(base + 12, r.left);
        nodeBuffer.putInt(base + 16, r.top);
        nodeBuffer.putInt(base + 20, r.right);
        nodeBuffer.putInt(base + 24, r.bottom);
        // Grid fields hold -1 when the node has no collection or item info.
        nodeBuffer.putInt(base + 28, ii != null ? ii.getRowIndex() : -1);
        nodeBuffer.putInt(base + 32, ii != null ? ii.getColumnIndex() : -1);
        nodeBuffer.putInt(base + 36, rangePct);
        nodeBuffer.putInt(base + 40, ci != null ? ci.getRowCount() : -1);
        nodeBuffer.putInt(base + 44, ci != null ? ci.getColumnCount() : -1);
        // Eight text fields follow, each ended by 0x1F except the last, which 0x1E ends; fields
        // missing on older API levels stay empty, so every record keeps the same field count.
        writeText(n.getClassName());
        writeSeparator('\u001F');
        writeText(n.getText());
        writeSeparator('\u001F');
        writeText(n.getContentDescription());
        writeSeparator('\u001F');
        int sdk = Build.VERSION.SDK_INT;
        writeText(n.getHintText());
        writeSeparator('\u001F');
        if (sdk >= 30) writeText(n.getStateDescription());
        writeSeparator('\u001F');
        if (sdk >= 28) writeText(n.getPaneTitle());
        writeSeparator('\u001F');
        {
            Bundle extras = null;
            try {
                extras = n.getExtras();
            } catch (Throwable ignored) {
            }
            // Only a non-empty extras bundle is read for the chromeRole value; a failure reading
            // extras leaves the field empty.
            writeText(extras != null && !extras.isEmpty() ? extras.getCharSequence("AccessibilityNodeInfo.chromeRole") : null);
        }
        writeSeparator('\u001F');
        writeText(n.getViewIdResourceName());
        writeSeparator('\u001E');
        // Raised only after both buffers are written, so a record's index equals nodeCount before
        // this line.
        nodeCount++;
        // The window id fills the high 32 bits and the hash, masked to stop sign extension, the
        // low 32. A key of 0 is not cached, since 0 marks a free slot.
        long key = ((long) sysId) << 32 | (hash & 0xFFFFFFFFL);
        if (key != 0) {
            // open-addressing table; doubled before it gets more than half full
            if ((cache.size + 1) * 2 > cache.keys.length()) {
                AtomicLongArray oldKeys = cache.keys;
                AtomicReferenceArray oldValues = cache.values;
                AtomicLongArray newKeys = new AtomicLongArray(oldKeys.length() * 2);
                AtomicReferenceArray newValues = new AtomicReferenceArray<>(newKeys.length());
                int mask = newKeys.length() - 1;
                int oldLength = oldKeys.length();
                // Each occupied slot is reinserted into the doubled arrays by linear probing;
                // indexing with & mask needs power-of-two lengths.
                for (int i = 0; i < oldLength; i++) {
                    long oldKey = oldKeys.get(i);
                    if (oldKey != 0L) {
                        int slot;
                        for (slot = OverlayDialogs.mixHash(oldKey) & mask; newKeys.get(slot) != 0L; slot = (slot + 1) & mask) {
                        }
                        newValues.set(slot, oldValues.get(i));
                        newKeys.set(slot, oldKey);
                    }
                }
                cache.values = newValues;
                cache.keys = newKeys;
            }
            AtomicLongArray keys = cache.keys;
            AtomicReferenceArray values = cache.values;
            int mask = keys.length() - 1;
            int slot = OverlayDialogs.mixHash(key);
            // Linear probing: a matching key replaces the stored node, a free slot takes the new
            // key and raises size, otherwise the next slot is tried, wrapping through the mask.
            // Example: with mask 511, slot 511 moves to 512, which masks to 0.
            while (true) {
                slot &= mask;
                long existing = keys.get(slot);
                if (existing == key) {
                    values.set(slot, n);
                    return;
                }
                if (existing == 0L) {
                    values.set(slot, n);
                    keys.set(slot, key);
                    cache.size++;
                    return;
                }
                slot++;
            }
        }
    }
}
