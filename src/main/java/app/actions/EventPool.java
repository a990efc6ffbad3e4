package app.actions;

import com.bralavan.screenreader.service.ReaderService;

import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Holds 64 fixed, reusable tasks. A nonzero busy[i] marks task i as taken; each task clears its
 * own entry when it runs.
 */
public final class EventPool {
    public EventPool(ReaderService readerService) {
        this.service = readerService;
        DeferredEventTask[] taskArray = new DeferredEventTask[64];
        for (int i = 0; i < 64; i++) {
            taskArray[i] = new DeferredEventTask(this.service, i);
        }
        this.tasks = taskArray;
        this.busy = new AtomicIntegerArray(this.tasks.length);
    }

    public final ReaderService service;

    public int next;

    public final AtomicIntegerArray busy;
    public final DeferredEventTask[] tasks;
}
