/*
 * Zero-argument function bound to one ReaderService; each invoke calls togglePracticeMode once,
 * and the mode value given to the constructor does not change which call is made.
 */
package app.actions;

import com.bralavan.screenreader.service.ReaderService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServiceOperationTask extends Lambda implements Function0 {
    public final int mode;

    public ServiceOperationTask(ReaderService readerService, int i) {
        // super(0) declares arity 0 to the Kotlin Lambda base class.
        super(0);
        this.mode = i;
        this.service = readerService;
    }

    /**
     * Both modes toggle practice mode and return Unit.INSTANCE.
     */
    @Override
    public final Object invoke() {
        ReaderService readerService = this.service;
        switch (this.mode) {
            case 0:
                long[] durations = ReaderService.pressDurations;
                readerService.togglePracticeMode();
                return Unit.INSTANCE;
            default:
                long[] durations2 = ReaderService.pressDurations;
                readerService.togglePracticeMode();
                return Unit.INSTANCE;
        }
    }

    public final ReaderService service;
}
