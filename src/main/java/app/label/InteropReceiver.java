/*
 * Takes the answer to an ordered broadcast sent to a companion app and hands it to a done callback
 * at most once. It shares the answered flag with a timeout runnable and with the sender's error
 * path, so whichever of them finishes first is the only one that reports. On the first answer it
 * also removes the pending timeout from the shared main Handler.
 */
package app.label;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;

public final class InteropReceiver extends BroadcastReceiver {

    /** 0 reports only the result code, any other value also the result data. */
    public final int kind;
    /**
     * Must be a Function1 taking the result code when kind is 0, and otherwise a Function2 taking
     * the code and the data, because onReceive casts it on that basis.
     */
    public final Object done;
    public final Runnable timeout;

    public InteropReceiver(BooleanRef flag, Runnable runnable, Function done, int kind) {
        this.kind = kind;
        this.answered = flag;
        this.timeout = runnable;
        this.done = done;
    }

    public final BooleanRef answered;

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context ctx, Intent intent) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                Intrinsics.checkNotNullParameter(intent, "r");
                // A late reply that arrives after the timeout or a send error has already answered
                // is dropped here.
                if (!this.answered.element) {
                    this.answered.element = true;
                    Interop.mainHandler.removeCallbacks(this.timeout);
                    ((Function1) this.done).invoke(Integer.valueOf(getResultCode()));
                    break;
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                Intrinsics.checkNotNullParameter(intent, "r");
                if (!this.answered.element) {
                    this.answered.element = true;
                    Interop.mainHandler.removeCallbacks(this.timeout);
                    int resultCode = getResultCode();
                    // Senders pass an initial code of 0, so an unchanged 0 means that no receiver
                    // set a result. It becomes -2, the same code the TaskRunner kind 0 timeout
                    // reports.
                    if (resultCode == 0) {
                        resultCode = -2;
                    }
                    ((Function2) this.done).invoke(Integer.valueOf(resultCode), getResultData());
                    break;
                }
                break;
        }
    }
}
