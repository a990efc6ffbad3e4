/*
 * Fixed pool of 64 DeferredEventTask objects, each bound to its own index, with an
 * AtomicIntegerArray marking each slot as in use (1) or free (0). acquire claims a slot by
 * compare-and-set, and DeferredEventTask.run frees its own slot by writing 0 back.
 */
package app.actions;

import com.bralavan.screenreader.service.ReaderService;

import java.util.concurrent.atomic.AtomicIntegerArray;

public final class EventPool {
    public EventPool(ReaderService readerService) {
        this.service = readerService;
        DeferredEventTask[] taskArray = new DeferredEventTask[64];
        for (int i = 0; i < 64; i++) {
            taskArray[i] = new DeferredEventTask(this.service, i);
        }
        this.tasks = taskArray;
        // A new AtomicIntegerArray starts at all zeros, so every slot begins free.
        this.busy = new AtomicIntegerArray(this.tasks.length);
    }

    public final ReaderService service;

    public int next;

    public final AtomicIntegerArray busy;
    public final DeferredEventTask[] tasks;

    /** Claims a free task, scanning round-robin from next; null when all 64 are taken. */
    public final DeferredEventTask acquire() {
        int n = this.tasks.length;
        for (int k = 0; k < n; k++) {
            // With next = 62 the scan checks 62, 63, 0, 1 and so on, and claiming 63 sets next to
            // 0. next is a plain field, so two callers may start at the same index, but the
            // compare-and-set still lets only one of them win a given slot.
            int i = (this.next + k) % n;
            if (this.busy.compareAndSet(i, 0, 1)) {
                this.next = (i + 1) % n;
                return this.tasks[i];
            }
        }
        return null;
    }
}
