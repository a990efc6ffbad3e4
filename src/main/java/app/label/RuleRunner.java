/*
 * Asks a companion package to run one rule by sending it an ordered broadcast that carries the
 * rule's id, the rule's name and this app's package. The reply, a 2000 ms timeout and a send
 * failure all race to call the done callback. The shared answered flag lets only the first of them
 * through.
 */
package app.label;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.actions.ActionTask;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;

public final class RuleRunner implements Runnable {
    public final String target;
    public final long ruleId;
    public final String ruleName;
    public final Context context;
    public final Runnable timeout;
    public final BooleanRef answered;
    public final Function1 done;

    /**
     * The timeout and done arguments are stored under general types, but run() casts them back to
     * TaskRunner and ActionTask, so objects of other classes would fail there.
     */
    public RuleRunner(String target, long ruleId, String ruleName, Context context, TaskRunner taskRunner, BooleanRef flag, ActionTask actionTask) {
        this.target = target;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.context = context;
        this.timeout = taskRunner;
        this.answered = flag;
        this.done = actionTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String target = this.target;
        Intrinsics.checkNotNullParameter(target, "$target");
        long id = this.ruleId;
        String name = this.ruleName;
        Intrinsics.checkNotNullParameter(name, "$name");
        Context c = this.context;
        Intrinsics.checkNotNullParameter(c, "$c");
        Runnable timeout = this.timeout;
        Intrinsics.checkNotNullParameter(timeout, "$timeout");
        BooleanRef answered = this.answered;
        Intrinsics.checkNotNullParameter(answered, "$answered");
        Function1 function1 = this.done;
        Intrinsics.checkNotNullParameter(function1, "$done");
        try {
            Intent intentPutExtra = new Intent("com.gesturecommander.app.action.RUN_RULE").setPackage(target).putExtra("rule_id", id).putExtra("rule_name", name).putExtra("from", c.getPackageName());
            Intrinsics.checkNotNullExpressionValue(intentPutExtra, "putExtra(...)");
            // With kind 0 the receiver reports only the result code. Only receivers that hold the
            // given permission get the broadcast, and the reply is handled on the main Handler.
            c.sendOrderedBroadcast(intentPutExtra, "com.bralavan.permission.LINK", new InteropReceiver(answered, (TaskRunner) timeout, (ActionTask) function1, 0), Interop.mainHandler, 0, null, null);
            // If the reply arrives before this post, the timeout still fires later but finds the
            // flag already set and does nothing.
            Interop.mainHandler.postDelayed(timeout, 2000L);
        } catch (Exception e) {
            Log.w("FSR.Interop", "send", e);
            // A failed send reports code 5, but only if neither the reply nor the timeout has
            // answered first.
            if (!answered.element) {
                answered.element = true;
                function1.invoke(5);
            }
        }
    }
}
