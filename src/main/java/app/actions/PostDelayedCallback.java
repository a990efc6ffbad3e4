package app.actions;

import android.os.Handler;

import com.bralavan.screenreader.service.ReaderService;

import java.util.ArrayList;
import java.util.List;

public final class PostDelayedCallback extends o.d_2 implements n.l_2 {
    public PostDelayedCallback(ReaderService readerService, long j, ArrayList arrayList) {
        this.service = readerService;
        this.timestamp = j;
        this.pending = arrayList;
    }

    @Override
    public final Object b(Object obj) {
        // obj must be a Number. Posts a DelayedNodeTask to mainHandler after 250 ms, with the same
        // list instance and that int.
        int i = ((Number) obj).intValue();
        Handler handler = this.service.mainHandler;
        handler.postDelayed(new DelayedNodeTask(this.timestamp, (ArrayList) this.pending, i), 250L);
        return f.d_2.c;
    }

    public final ReaderService service;

    public final long timestamp;

    public final List pending;
}
