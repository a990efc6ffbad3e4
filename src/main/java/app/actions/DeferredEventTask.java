/*
 * Reusable slot from the service's EventPool that holds one accessibility event, with its window
 * id, timestamp and extra value, until run passes them to processEvent. The slot index is fixed at
 * construction and matches its entry in the pool's busy array.
 */
package app.actions;

import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.service.ReaderService;

public final class DeferredEventTask implements Runnable {
    public DeferredEventTask(ReaderService readerService, int i) {
        this.service = readerService;
        this.index = i;
    }

    @Override
    public final void run() {
        AccessibilityEvent accessibilityEvent = this.event;
        this.event = null;
        // The event is moved to a local and the busy flag cleared before processing, so the slot
        // can be claimed again while processEvent is still running without losing this event.
        this.service.eventPool.busy.set(this.index, 0);
        if (accessibilityEvent != null) {
            this.service.processEvent(accessibilityEvent, this.windowId, this.timestamp, this.extra);
        }
    }

    public final ReaderService service;

    public final int index;
    public long timestamp;

    public int extra;

    public AccessibilityEvent event;

    public int windowId;
}
