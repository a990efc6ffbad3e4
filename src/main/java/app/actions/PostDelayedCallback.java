package app.actions;

import android.os.Handler;

import com.bralavan.screenreader.service.ReaderService;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PostDelayedCallback extends Lambda implements Function1 {
    public PostDelayedCallback(ReaderService readerService, long j, ArrayList arrayList) {
        super(1);
        this.service = readerService;
        this.timestamp = j;
        this.pending = arrayList;
    }

    @Override
    public final Object invoke(Object obj) {
        // obj must be a Number. Posts a NodeAccessTask to mainHandler after 250 ms, with the same
        // list instance and that int.
        int i = ((Number) obj).intValue();
        Handler handler = this.service.mainHandler;
        handler.postDelayed(new NodeAccessTask(this.timestamp, (ArrayList) this.pending, i), 250L);
        return Unit.INSTANCE;
    }

    public final ReaderService service;

    public final long timestamp;

    public final List pending;
}
