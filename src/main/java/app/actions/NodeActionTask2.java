/*
 * Runnable with two modes set by the constructor used. Mode 1 replays a copied AccessibilityEvent
 * through processEvent, with action, nodeId and cursor as its other arguments. Mode 0 performs a
 * text-editing action: 1 sets a selection, 2 and 3 select and then copy or cut, and 4 pastes. The
 * target is the cached node for nodeId when it is editable, otherwise the input-focused node of
 * the active window; if neither exists, the task does nothing.
 */
package app.actions;

import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bralavan.screenreader.service.ReaderService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NodeActionTask2 implements Runnable {
    public final int mode;

    public NodeActionTask2(ReaderService readerService, AccessibilityEvent accessibilityEvent, int i, long j, int i2) {
        // The event constructor selects mode 1; its i goes to action, j to nodeId and i2 to
        // cursor, and all three are passed straight to processEvent.
        this.mode = 1;
        this.service = readerService;
        this.payload = accessibilityEvent;
        this.action = i;
        this.nodeId = j;
        this.cursor = i2;
    }

    public NodeActionTask2(ReaderService readerService, long j, int i, int i2, String str) {
        // The string constructor selects mode 0; payload holds the optional numeric string for the
        // moving end of the selection.
        this.mode = 0;
        this.service = readerService;
        this.nodeId = j;
        this.action = i;
        this.cursor = i2;
        this.payload = str;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ReaderService readerService = this.service;
                long[] durations = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(readerService, "this$0");
                // The field cursor is the fixed end of the selection. When str is non-null and
                // toIntOrNull gives a non-null Integer, that value becomes the other end; otherwise both
                // ends equal cursor, which gives a collapsed caret.
                String str = (String) this.payload;
                int cursor = this.cursor;
                if (str != null) {
                    Integer v = StringsKt.toIntOrNull(str);
                    if (v != null) {
                        cursor = v.intValue();
                    }
                }
                AccessibilityNodeInfo accessibilityNodeInfo = null;
                AccessibilityNodeInfo accessibilityNodeInfoFindCachedNode = readerService.findCachedNode(this.nodeId);
                // A cached node that is not editable is treated the same as a cache miss.
                if (accessibilityNodeInfoFindCachedNode != null && accessibilityNodeInfoFindCachedNode.isEditable()) {
                    accessibilityNodeInfo = accessibilityNodeInfoFindCachedNode;
                }
                if (accessibilityNodeInfo == null) {
                    // Fall back to the input-focused node of the active window.
                    try {
                        AccessibilityNodeInfo rootInActiveWindow = readerService.getRootInActiveWindow();
                        if (rootInActiveWindow != null) {
                            accessibilityNodeInfo = rootInActiveWindow.findFocus(1);
                        }
                    } catch (Throwable unused) {
                    }
                    if (accessibilityNodeInfo == null) {
                        return;
                    }
                }
                // Exceptions thrown by performAction are swallowed, so the task ends quietly
                // whether or not the action took effect.
                int i = this.action;
                try {
                    // Action 1 sends 131072 (ACTION_SET_SELECTION) with start from this.cursor and
                    // end from the parsed value, so start can exceed end; cursor 8 with payload
                    // "3" sends start 8, end 3.
                    if (i == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("ACTION_ARGUMENT_SELECTION_START_INT", this.cursor);
                        bundle.putInt("ACTION_ARGUMENT_SELECTION_END_INT", cursor);
                        accessibilityNodeInfo.performAction(131072, bundle);
                        return;
                    }
                    if (i == 2 || i == 3) {
                        // min and max put the range in order only for comparison with the node's
                        // current selection; cursor 8 with "3" gives 3..8, and if the node already
                        // reports 3 and 8, no selection action is sent.
                        int selStart = Math.min(this.cursor, cursor);
                        int selEnd = Math.max(this.cursor, cursor);
                        boolean needsSelection = true;
                        boolean copy = true;
                        if (accessibilityNodeInfo.getTextSelectionStart() == selStart && accessibilityNodeInfo.getTextSelectionEnd() == selEnd) {
                            needsSelection = false;
                        }
                        if (needsSelection) {
                            Bundle bundle2 = new Bundle();
                            bundle2.putInt("ACTION_ARGUMENT_SELECTION_START_INT", this.cursor);
                            bundle2.putInt("ACTION_ARGUMENT_SELECTION_END_INT", cursor);
                            accessibilityNodeInfo.performAction(131072, bundle2);
                        }
                        if (i != 2) {
                            copy = false;
                        }
                        // Action 2 copies with 16384 (ACTION_COPY) and action 3 cuts with 65536
                        // (ACTION_CUT).
                        accessibilityNodeInfo.performAction(copy ? 16384 : 65536);
                        return;
                    }
                    if (i == 4) {
                        // Action 4 pastes with 32768 (ACTION_PASTE) at the node's current position
                        // and ignores cursor and payload; any other action value does nothing.
                        accessibilityNodeInfo.performAction(32768);
                    }
                } catch (Throwable unused2) {
                }
                return;
            default:
                ReaderService readerService2 = this.service;
                long[] durations2 = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(readerService2, "this$0");
                AccessibilityEvent accessibilityEvent2 = (AccessibilityEvent) this.payload;
                Intrinsics.checkNotNullParameter(accessibilityEvent2, "$copy");
                // Mode 1 casts payload to AccessibilityEvent, so it relies on the event
                // constructor having been used.
                readerService2.processEvent(accessibilityEvent2, this.action, this.nodeId, this.cursor);
                return;
        }
    }

    public final int action;

    public final int cursor;

    public final long nodeId;

    public final Object payload;

    public final ReaderService service;
}
