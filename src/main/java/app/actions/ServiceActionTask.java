/*
 * Runnable that makes one ReaderService call chosen by mode: 0 and 4 reset the earcon player, 1
 * initializes it, 2 and 3 send the window list, and 5 and every other value sync the touch
 * controller. Paired modes make the same call and differ only in the parameter name used in the
 * not-null check message. The mode is not range-checked.
 */
package app.actions;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceActionTask implements Runnable {
    public final int mode;

    public ServiceActionTask(ReaderService readerService, int mode) {
        this.mode = mode;
        this.service = readerService;
    }

    @Override
    public final void run() {
        ReaderService service = null;
        switch (mode) {
            case 0:
                service = this.service;
                long[] durations = ReaderService.pressDurations;
                // checkNotNullParameter throws NullPointerException naming the parameter when
                // service is null, before any service call is made.
                Intrinsics.checkNotNullParameter(service, "this$0");
                // The player is fetched through getEarconPlayer at run time, so it is whatever
                // player the service holds when the task executes.
                service.getEarconPlayer().reset();
                return;
            case 1:
                service = this.service;
                long[] durations2 = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(service, "this$0");
                service.getEarconPlayer().init();
                return;
            case 2:
                service = this.service;
                long[] durations3 = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(service, "this$0");
                service.sendWindowList();
                return;
            case 3:
                service = this.service;
                long[] durations4 = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(service, "this$0");
                service.sendWindowList();
                return;
            case 4:
                ReaderService readerService = this.service;
                int[] ids = MainActivity.ids;
                Intrinsics.checkNotNullParameter(readerService, "$svc");
                readerService.getEarconPlayer().reset();
                return;
            case 5:
                ReaderService readerService2 = this.service;
                int[] ids2 = MainActivity.ids;
                Intrinsics.checkNotNullParameter(readerService2, "$svc");
                readerService2.syncTouchController();
                return;
            // Reached by every mode outside 0 to 5, including negative values.
            default:
                ReaderService readerService3 = this.service;
                Intrinsics.checkNotNullParameter(readerService3, "$svc");
                readerService3.syncTouchController();
                return;
        }
    }

    public final ReaderService service;
}
