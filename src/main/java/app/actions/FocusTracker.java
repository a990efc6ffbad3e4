/*
 * Runs focus moves on a dedicated thread and coalesces bursts of requests. Each move overwrites a
 * single pending request, and the focus task is posted only when the busy flag flips from false to
 * true.
 */
package app.actions;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import com.bralavan.screenreader.shizuku.DispatchTask;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

public final class FocusTracker {

    public final Function1 callback;
    public final Handler handler;
    public final AtomicBoolean busy;
    public final DispatchTask focusListener;
    public final AtomicReference pending;
    public final Rect bounds;
    public final HandlerThread thread;
    public volatile long lastFocusTime;

    public FocusTracker(NodeFunctionReference callback) {
        super();
        this.callback = callback;
        // Priority -4 is the platform's display thread priority.
        HandlerThread thread = new HandlerThread("fsr-focus", -4);
        thread.start();
        this.thread = thread;
        this.handler = new Handler(thread.getLooper());
        this.pending = new AtomicReference(null);
        this.busy = new AtomicBoolean(false);
        this.focusListener = new DispatchTask(1, this);
        this.bounds = new Rect();
    }

    /** Queues a focus move to nodeId (and a scroll into view when show is set) on the focus thread. */
    public final void move(long nodeId, boolean show) {
        // A later call replaces any request not yet taken, so only the newest node id and show
        // flag survive.
        this.pending.set(new TimestampedFlag(nodeId, show));
        this.lastFocusTime = android.os.SystemClock.uptimeMillis();
        // While busy stays true, no extra task is queued; further moves only update pending.
        if (this.busy.compareAndSet(false, true)) {
            this.handler.post(this.focusListener);
        }
    }

    public final void shutdown() {
        this.thread.quitSafely();
    }
}
