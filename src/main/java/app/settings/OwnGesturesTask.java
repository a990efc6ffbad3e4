package app.settings;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.ServiceActionTask;

/**
 * Two callbacks in one class. a() flips the own-gestures flag, tells the
 * running service and runs the activity's refresh callback. c() finds the
 * next of the given characters in a text and returns its index with length 1.
 */
public final class OwnGesturesTask extends o.d_2 implements n.a_2, n.p_2 {
    /**
     * The meaning depends on the constructor. For a() it is the current own-gestures state; for
     * c() it is the flag passed to s.d_2.E.
     */
    public final boolean enabled;
    public final Object target;

    public OwnGesturesTask(boolean enabled, MainActivity target) {
        this.enabled = enabled;
        this.target = target;
    }

    public OwnGesturesTask(char[] source, boolean start) {
        this.target = source;
        this.enabled = start;
    }

    @Override public Object a() {
        // The opposite of enabled is stored, so enabled must be the state at the time the task was
        // built.
        Core.INSTANCE.setFlag("own_gestures", !enabled);
        ReaderService ss = ReaderService.instance;
        // Without a running service, only the flag change and the refresh happen.
        if (ss != null) ss.mainHandler.post(new ServiceActionTask(ss, 6));
        // target must be a MainActivity here. An instance built with char[] throws
        // ClassCastException.
        o.d_2 refreshCallback = ((MainActivity) target).refreshCallback;
        if (refreshCallback != null) ((n.a_2) refreshCallback).a();
        return f.d_2.c;
    }

    @Override
    public Object c(Object text, Object from) {
        CharSequence receiver = (CharSequence) text;
        int start = ((Number) from).intValue();
        o.c_2.e(receiver, "$this$$receiver");
        int idx = s.d_2.E(receiver, (char[]) this.target, start, this.enabled);
        // A negative index means no match and gives null.
        return idx < 0 ? null : new f.a_2(idx,
                Integer.valueOf(1));
    }
}
