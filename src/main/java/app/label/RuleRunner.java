package app.label;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.actions.ActionTask;
import callbacks.Function1;
import runtime.Flag;
import runtime.Preconditions;

/**
 * Asks the target app to run one rule through an ordered broadcast. It waits for a reply or the
 * 2000 ms timeout, whichever comes first.
 */
public final class RuleRunner implements Runnable {
    public final String target;
    public final long ruleId;
    public final String ruleName;
    public final Context context;
    public final Runnable timeout;
    public final Flag answered;
    public final Function1 done;

    public RuleRunner(String target, long ruleId, String ruleName, Context context, TaskRunner taskRunner, Flag flag, ActionTask actionTask) {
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
        Preconditions.checkParameterNotNull(target, "$target");
        long id = this.ruleId;
        String name = this.ruleName;
        Preconditions.checkParameterNotNull(name, "$name");
        Context c = this.context;
        Preconditions.checkParameterNotNull(c, "$c");
        Runnable timeout = this.timeout;
        Preconditions.checkParameterNotNull(timeout, "$timeout");
        Flag answered = this.answered;
        Preconditions.checkParameterNotNull(answered, "$answered");
        Function1 function1 = this.done;
        Preconditions.checkParameterNotNull(function1, "$done");
        try {
            // setPackage limits delivery to the target app. The rule is identified by both id and
            // name.
            Intent intentPutExtra = new Intent("com.gesturecommander.app.action.RUN_RULE").setPackage(target).putExtra("rule_id", id).putExtra("rule_name", name).putExtra("from", c.getPackageName());
            Preconditions.checkValueNotNull(intentPutExtra, "putExtra(...)");
            // A kind 0 receiver reports only the result code to done.
            c.sendOrderedBroadcast(intentPutExtra, "com.bralavan.permission.LINK", new InteropReceiver(answered, (TaskRunner) timeout, (ActionTask) function1, 0), Interop.mainHandler, 0, null, null);
            // Posted after sending. Whichever of reply or timeout sets answered first is the only
            // one that reaches done.
            Interop.mainHandler.postDelayed(timeout, 2000L);
        } catch (Exception e) {
            Log.w("FSR.Interop", "send", e);
            // A send failure reports 5, but only if no outcome was delivered yet.
            if (!answered.value) {
                answered.value = true;
                function1.invoke(5);
            }
        }
    }
}
