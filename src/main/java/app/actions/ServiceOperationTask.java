package app.actions;

import com.bralavan.screenreader.service.ReaderService;

public final class ServiceOperationTask extends o.d_2 implements n.a_2 {
    public final int mode;

    public ServiceOperationTask(ReaderService readerService, int i) {
        this.mode = i;
        this.service = readerService;
    }

    /**
     * Both modes toggle practice mode and return f.d_2.c.
     */
    @Override
    public final Object a() {
        ReaderService readerService = this.service;
        switch (this.mode) {
            case 0:
                long[] durations = ReaderService.pressDurations;
                readerService.togglePracticeMode();
                return f.d_2.c;
            default:
                long[] durations2 = ReaderService.pressDurations;
                readerService.togglePracticeMode();
                return f.d_2.c;
        }
    }

    public final ReaderService service;
}
