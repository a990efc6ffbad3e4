/*
 * Wraps a BaseAdapter so that running this no-argument callback calls notifyDataSetChanged, which
 * refreshes the list bound to that adapter.
 */
package app.settings;

import android.widget.BaseAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Tells an adapter that its data changed.
 */
public final class NotifyAdapterTask extends Lambda implements Function0 {
    public final int mode;
    public final BaseAdapter adapter;

    public NotifyAdapterTask(BaseAdapter a, int mode) {
        super(0);
        this.mode = mode;
        this.adapter = a;
    }

    @Override public final Object invoke() {
        switch (this.mode) {
            // Both branches make the same call, so mode never changes what happens.
            case 0: this.adapter.notifyDataSetChanged(); return Unit.INSTANCE;
            default: this.adapter.notifyDataSetChanged(); return Unit.INSTANCE;
        }
    }
}
