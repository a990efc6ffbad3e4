/*
 * Taps the exact center of a rectangle through ReaderService.tapAt, as a long press when longClick
 * is true. The Rect is kept by reference, so its bounds are read when run executes, not when the
 * task is built; e.g. left 10 and right 21 give an x of 15.5.
 */
package app.actions;

import android.graphics.Rect;

import com.bralavan.screenreader.service.ReaderService;

import kotlin.jvm.internal.Intrinsics;

public final class ClickAtCenterTask implements Runnable {
    public ClickAtCenterTask(ReaderService readerService, Rect rect, boolean z) {
        this.service = readerService;
        this.r = rect;
        this.longClick = z;
    }

    @Override
    public final void run() {
        long[] durations = ReaderService.pressDurations;
        ReaderService readerService = this.service;
        Intrinsics.checkNotNullParameter(readerService, "this$0");
        Rect rect = this.r;
        Intrinsics.checkNotNullParameter(rect, "$r");
        readerService.tapAt(rect.exactCenterX(), rect.exactCenterY(), this.longClick);
    }

    public final ReaderService service;
    public final Rect r;
    public final boolean longClick;
}
