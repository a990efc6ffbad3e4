package app.actions;

import android.accessibilityservice.TouchInteractionController;
import android.util.Log;
import android.view.MotionEvent;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.DispatchTask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.internal.Intrinsics;


/**
 * Receives touch events from the service's TouchInteractionController, hands them to the
 * native touch engine and carries out the action the engine returns.
 */
public final class TouchForwarder implements TouchInteractionController.Callback {
    public final ReaderService svc;
    /** Direct buffer in native byte order, read by the native touch engine. */
    public final ByteBuffer eventBuffer;
    public final DispatchTask pendingTask;
    public TouchInteractionController controller;

    public TouchForwarder(ReaderService svc) {
        Intrinsics.checkNotNullParameter(svc, "svc");
        this.svc = svc;
        // 140 bytes = a 20-byte header + 10 pointers × 12 bytes. This is why onMotionEvent caps
        // pointers at 10.
        ByteBuffer buffer = ByteBuffer.allocateDirect(140).order(ByteOrder.nativeOrder());
        Intrinsics.checkNotNullExpressionValue(buffer, "order(...)");
        eventBuffer = buffer;
        pendingTask = new DispatchTask(3, this);
    }

    public final void onStateChanged(int state) {
    }

    /** Executes the action returned by the engine; gesture failures are ignored. */
    public final void dispatchAction(long action, long eventTime) {
        // The low 8 bits select the action, and bits 32-63 give the delay for pendingTask.
        // Example: 0x0000012C00000002 clicks, then schedules the task 300 ms after the event.
        int type = (int) (action & 0xFF);
        // Cancelled before every dispatch, so at most one pendingTask is queued.
        svc.mainHandler.removeCallbacks(pendingTask);
        // With no controller, nothing runs and nothing is rescheduled.
        if (controller == null) return;
        try {
            switch (type) {
                case 1: controller.requestTouchExploration(); break;
                case 2: controller.performClick(); break;
                case 3: controller.performLongClickAndStartDrag(); break;
                case 4: controller.requestDelegating(); break;
                case 5: {
                    // Bits 32-47 and 48-63 carry the x and y of the point to act on.
                    final int fx2 = (int) ((action >>> 32) & 0xFFFF);
                    final int fy2 = (int) ((action >>> 48) & 0xFFFF);
                    svc.getWalker().post(new ReaderActionTask(
                            svc, fx2, fy2, 3));
                    // Returns before the delay step, because for this type the upper bits hold
                    // coordinates.
                    return;
                }
                case 6: {
                    svc.recordActivity();
                    svc.getDevice().refreshState();
                    svc.gestureSource = 1;
                    actionCount++;
                    break;
                }
            }
        } catch (Throwable error) {
        }
        // Reads the upper 32 bits as a signed int, so zero or a set bit 63 schedules nothing.
        // postAtTime uses the uptime clock, the same base as MotionEvent times.
        int delayMs = (int) (action >>> 32);
        if (delayMs > 0) {
            svc.mainHandler.postAtTime(pendingTask, eventTime + delayMs);
        }
    }

    public static volatile long eventCount;
    public static volatile long actionCount;
    public static volatile int downX = -1;
    public static volatile int downY = -1;
    public static volatile String lastError = "";

    /** Registers this callback with the service's controller; a failure is kept in lastError. */
    public final boolean registerController() {
        // Registers at most once; after a success, later calls return true at once.
        if (controller != null) return true;
        try {
            TouchInteractionController c =
                    TouchUtils.getTouchController(svc);
            Intrinsics.checkNotNullExpressionValue(c, "getTouchInteractionController(...)");
            // The engine receives the density before the callback is registered, so it is ready
            // for the first event.
            Core.touchSetup(svc.getResources().getDisplayMetrics().density);
            TouchUtils.registerTouchCallback(c, TouchUtils.tico_callback(this));
            controller = c;
            lastError = "";
            Log.i("FSR-TIC", "controller registered, display="
                    + c.getDisplayId() + " state=" + c.getState());
            return true;
        } catch (Throwable error) {
            controller = null;
            lastError = error.getClass().getSimpleName() + ": "
                    + (error.getMessage() != null ? error.getMessage() : "");
            Log.w("FSR-TIC", "controller registration failed", error);
            return false;
        }
    }

    /** Packs the event into the shared buffer, runs the native engine and dispatches its result. */
    public final void onMotionEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        int action = ev.getActionMasked();
        // Pointers beyond 10 are dropped to fit the buffer.
        int count = Math.min(ev.getPointerCount(), 10);
        long eventTime = ev.getEventTime();
        // Header: action, action index, pointer count, event time low and high halves;
        // then 12 bytes per pointer: id, x bits, y bits.
        eventBuffer.putInt(0, action);
        eventBuffer.putInt(4, ev.getActionIndex());
        eventBuffer.putInt(8, count);
        // Example: eventTime 0x100000005 is written as 5 at offset 12 and 1 at offset 16.
        eventBuffer.putInt(12, (int) eventTime);
        eventBuffer.putInt(16, (int) (eventTime >>> 32));
        for (int i = 0; i < count; i++) {
            // Pointer i starts at byte 20 + 12·i, so the tenth pointer ends at byte 140.
            int offset = i * 12;
            eventBuffer.putInt(offset + 20, ev.getPointerId(i));
            eventBuffer.putInt(offset + 24, Float.floatToRawIntBits(ev.getX(i)));
            eventBuffer.putInt(offset + 28, Float.floatToRawIntBits(ev.getY(i)));
        }
        eventCount++;
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch silences current speech before the engine sees it.
            svc.getSpeech().stop();
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            Log.i("FSR-TIC", "own engine DOWN x=" + downX + " y="
                    + downY + " events=" + eventCount);
        }
        long engineResult = Core.touch(eventBuffer);
        dispatchAction(engineResult, eventTime);
    }

    /** Stops the pending tick and detaches this callback from the controller. */
    public final void shutdown() {
        svc.mainHandler.removeCallbacks(pendingTask);
        if (controller != null) controller.unregisterAllCallbacks();
        controller = null;
    }
}
