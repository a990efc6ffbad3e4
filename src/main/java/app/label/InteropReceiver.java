package app.label;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import callbacks.Function1;
import callbacks.Function2;
import runtime.CallbackBase;
import runtime.Flag;
import runtime.Preconditions;

/**
 * Receives the reply to an interop ordered broadcast. It shares the answered flag with the timeout
 * and send-failure paths, so done is called at most once.
 */
public final class InteropReceiver extends BroadcastReceiver {

    /** 0 reports only the result code, any other value also the result data. */
    public final int kind;
    public final Object done;
    public final Runnable timeout;

    public InteropReceiver(Flag flag, Runnable runnable, CallbackBase done, int kind) {
        this.kind = kind;
        this.answered = flag;
        this.timeout = runnable;
        this.done = done;
    }

    public final Flag answered;

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context ctx, Intent intent) {
        switch (this.kind) {
            case 0:
                Preconditions.checkParameterNotNull(ctx, "ctx");
                Preconditions.checkParameterNotNull(intent, "r");
                if (!this.answered.value) {
                    this.answered.value = true;
                    // Cancels the pending timeout so it cannot fire after this reply.
                    Interop.mainHandler.removeCallbacks(this.timeout);
                    ((Function1) this.done).invoke(Integer.valueOf(getResultCode()));
                    break;
                }
                break;
            default:
                Preconditions.checkParameterNotNull(ctx, "ctx");
                Preconditions.checkParameterNotNull(intent, "r");
                if (!this.answered.value) {
                    this.answered.value = true;
                    Interop.mainHandler.removeCallbacks(this.timeout);
                    int resultCode = getResultCode();
                    // A result code of 0 is reported as -2, the same code TaskRunner's
                    // two-argument timeout path reports.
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
