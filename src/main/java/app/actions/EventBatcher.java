/*
 * Batches accessibility events as 32-byte records in a direct buffer, parallel to the events and
 * texts arrays, and on a Choreographer frame has Core.filterBatch judge the whole batch in one
 * call. dispatchPending then reads each record's verdict. Verdicts 3 and 11 forward the event to
 * enqueueEvent with the record's int at offset 4 and its 64-bit node id. Verdict 4 on event type
 * 32 posts the slot's saved text to the service's fx handler. All other events are recycled below
 * API 30. doFrame clears frameScheduled and then dispatches.
 */
package app.actions;

import android.os.Build;
import android.os.Handler;
import android.view.Choreographer;
import android.view.accessibility.AccessibilityEvent;

import app.label.TaskRunner;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class EventBatcher implements Choreographer.FrameCallback {
    public EventBatcher(ReaderService readerService) {
        this.service = readerService;
        // 2048 bytes hold 2048 / 32 = 64 records, the same capacity as events and texts;
        // little-endian is set explicitly because ByteBuffer defaults to big-endian.
        ByteBuffer orderedBuffer = ByteBuffer.allocateDirect(2048).order(ByteOrder.LITTLE_ENDIAN);
        Intrinsics.checkNotNullExpressionValue(orderedBuffer, "order(...)");
        this.buffer = orderedBuffer;
        this.events = new AccessibilityEvent[64];
        this.texts = new CharSequence[64];
        ServiceProvider serviceProvider = ServiceProvider.choreographerProvider;
        // The Choreographer is only obtained on first access, through
        // ServiceProvider.choreographerProvider.
        this.choreographer = LazyKt.lazy(serviceProvider);
    }

    public final void dispatchPending() {
        int i = this.pendingCount;
        if (i == 0) {
            return;
        }
        // The count is captured in i and reset before the native call, so this pass reads exactly
        // the first i records and a second call with nothing pending returns at the zero check.
        this.pendingCount = 0;
        ByteBuffer byteBuffer = this.buffer;
        Core.filterBatch(byteBuffer, i);
        int i2 = 0;
        // Records are 32 bytes each; the native filter leaves its verdict at offset 24.
        while (i2 < i) {
            int i3 = i2 * 32;
            int eventType = byteBuffer.getInt(i3 + 0);
            AccessibilityEvent accessibilityEvent = this.events[i2];
            // Array slots are nulled as they are read so no event or text stays referenced after
            // dispatch.
            this.events[i2] = null;
            CharSequence charSequence = this.texts[i2];
            this.texts[i2] = null;
            // The low int at offset 16 is masked with 0xFFFFFFFF so a negative value does not
            // sign-extend into the high half; high 1 and low -1 give 8589934591.
            long nodeId = ((long) byteBuffer.getInt(i3 + 20) << 32) | (byteBuffer.getInt(i3 + 16) & 4294967295L);
            int verdict = byteBuffer.getInt(i3 + 24);
            if (verdict != 3) {
                if (verdict != 4) {
                    if (verdict == 11 && accessibilityEvent != null) {
                        // Verdict 11 passes -1 as the last argument and verdict 3 passes 3; the
                        // continue skips recycling because the event now belongs to the queue.
                        this.service.enqueueEvent(accessibilityEvent, byteBuffer.getInt(i3 + 4), nodeId, -1);
                        i2++;
                        continue;
                    }
                } else if (eventType == 32) {
                    ReaderService readerService = this.service;
                    Handler handler = readerService.fx;
                    if (handler == null) {
                        // If fx has not been assigned yet, this throws
                        // UninitializedPropertyAccessException and the rest of the batch is not
                        // processed.
                        Intrinsics.throwUninitializedPropertyAccessException("fx");
                        throw null;
                    }
                    handler.post(new TaskRunner(charSequence, readerService, 4));
                }
            } else if (accessibilityEvent != null) {
                this.service.enqueueEvent(accessibilityEvent, byteBuffer.getInt(i3 + 4), nodeId, 3);
                i2++;
                continue;
            }
            if (accessibilityEvent != null) {
                int i5 = Build.VERSION.SDK_INT;
                // Events that were not forwarded are recycled only below API 30, and any exception
                // from recycle is ignored.
                if (i5 < 30) {
                    try {
                        accessibilityEvent.recycle();
                    } catch (Throwable unused) {
                    }
                }
            }
            i2++;
        }
    }

    @Override
    public final void doFrame(long j) {
        this.frameScheduled = false;
        dispatchPending();
    }

    public final ByteBuffer buffer;

    public final AccessibilityEvent[] events;

    public int pendingCount;

    public boolean frameScheduled;

    public final ReaderService service;

    public final CharSequence[] texts;

    public final Lazy choreographer;
}
