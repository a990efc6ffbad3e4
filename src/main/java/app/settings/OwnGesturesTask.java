package app.settings;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.ServiceActionTask;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Two callbacks in one class. invoke() flips the own-gestures flag, tells the
 * running service and runs the activity's refresh callback. invoke(text, from) finds the
 * next of the given characters in a text and returns its index with length 1.
 */
public final class OwnGesturesTask extends Lambda implements Function0, Function2 {
    /**
     * The meaning depends on the constructor. For invoke() it is the current own-gestures state; for
     * invoke(text, from) it is the flag passed to StringsKt.indexOfAny.
     */
    public final boolean enabled;
    public final Object target;

    public OwnGesturesTask(boolean enabled, MainActivity target) {
        super(0);
        this.enabled = enabled;
        this.target = target;
    }

    public OwnGesturesTask(char[] source, boolean start) {
        super(2);
        this.target = source;
        this.enabled = start;
    }

    @Override public Object invoke() {
        // The opposite of enabled is stored, so enabled must be the state at the time the task was
        // built.
        Core.INSTANCE.setFlag("own_gestures", !enabled);
        ReaderService ss = ReaderService.instance;
        // Without a running service, only the flag change and the refresh happen.
        if (ss != null) ss.mainHandler.post(new ServiceActionTask(ss, 6));
        // target must be a MainActivity here. An instance built with char[] throws
        // ClassCastException.
        Lambda refreshCallback = ((MainActivity) target).refreshCallback;
        if (refreshCallback != null) ((Function0) refreshCallback).invoke();
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object text, Object from) {
        CharSequence receiver = (CharSequence) text;
        int start = ((Number) from).intValue();
        Intrinsics.checkNotNullParameter(receiver, "$this$$receiver");
        int idx = StringsKt.indexOfAny(receiver, (char[]) this.target, start, this.enabled);
        // A negative index means no match and gives null.
        return idx < 0 ? null : new Pair(idx,
                Integer.valueOf(1));
    }
}
