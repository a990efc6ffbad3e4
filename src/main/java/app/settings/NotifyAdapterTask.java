package app.settings;

import android.widget.BaseAdapter;

/**
 * Tells an adapter that its data changed.
 */
public final class NotifyAdapterTask extends o.d_2 implements n.a_2 {
    public final int mode;
    public final BaseAdapter adapter;

    public NotifyAdapterTask(BaseAdapter a, int mode) {
        this.mode = mode;
        this.adapter = a;
    }

    @Override public final Object a() {
        switch (this.mode) {
            // Both modes call the same method, so mode has no effect here.
            case 0: this.adapter.notifyDataSetChanged(); return f.d_2.c;
            default: this.adapter.notifyDataSetChanged(); return f.d_2.c;
        }
    }
}
