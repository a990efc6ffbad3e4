package app.label;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.shizuku.ComponentUtils;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.ChoiceContinuation;
import app.actions.SystemToggle;

import app.settings.DialogHelper;
import app.settings.ItemSelectedCallback;
import app.settings.MenuChoiceAction;

import callbacks.ActionCallback;
import callbacks.Function1;
import callbacks.Function2;
import collections.ListUtils;
import models.DialogContent;
import runtime.Flag;
import runtime.Preconditions;
import strings.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * One Runnable type for several dialog and broadcast tasks; kind picks the task and the four
 * fields carry its arguments, cast per kind.
 */
public final class UiTask implements Runnable {
    /** Selects which of the bundled tasks {@link #run()} performs. */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public UiTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (this.kind) {
            case 0:
                Context c = (Context) first;
                Preconditions.checkParameterNotNull(c, "$c");
                Runnable timeout = (Runnable) second;
                Preconditions.checkParameterNotNull(timeout, "$timeout");
                Flag answered = (Flag) third;
                Preconditions.checkParameterNotNull(answered, "$answered");
                Function2 function2 = (Function2) fourth;
                Preconditions.checkParameterNotNull(function2, "$done");
                try {
                    Intent intentPutExtra = new Intent("com.gesturecommander.app.action.TOGGLE_LIVE").setPackage("com.gesturecommander.app").putExtra("from", c.getPackageName());
                    Preconditions.checkValueNotNull(intentPutExtra, "putExtra(...)");
                    // The broadcast is addressed to one package and requires the LINK permission.
                    // The receiver runs on the main handler and reports both result code and data.
                    c.sendOrderedBroadcast(intentPutExtra, "com.bralavan.permission.LINK", new InteropReceiver(answered, (TaskRunner) timeout, (SystemToggle) function2, 1), Interop.mainHandler, 0, null, null);
                    // The 4000 ms timeout is posted only after sending succeeds. The receiver
                    // removes it when a reply arrives.
                    Interop.mainHandler.postDelayed(timeout, 4000L);
                    break;
                } catch (Exception e) {
                    Log.w("FSR.Interop", "live", e);
                    // Any failure while sending reports 5, unless an outcome was already
                    // delivered.
                    if (!answered.value) {
                        answered.value = true;
                        function2.invoke(5, null);
                        break;
                    }
                }
                break;
            case 1:
                int[] codes = MainActivity.codes;
                List rules = (List) first;
                Preconditions.checkParameterNotNull(rules, "$rules");
                MainActivity activity = (MainActivity) second;
                Preconditions.checkParameterNotNull(activity, "this$0");
                JSONObject json = (JSONObject) third;
                Preconditions.checkParameterNotNull(json, "$o");
                ActionCallback done = (ActionCallback) fourth;
                Preconditions.checkParameterNotNull(done, "$done");
                // With no rules, a message is shown instead of an empty picker.
                if (rules.isEmpty()) {
                    DialogHelper dialogs = activity.dialogs();
                    String title = activity.text(R.string.fmd_pick_rule);
                    String message = activity.text(R.string.fmd_rules_none);
                    dialogs.showMessage(title, message);
                    break;
                } else {
                    DialogHelper dialogs2 = activity.dialogs();
                    String title2 = activity.text(R.string.fmd_pick_rule);
                    // Names are added in list order, so dialog position i matches rules.get(i).
                    ArrayList names = new ArrayList<>(ListUtils.sizeOrDefault(rules));
                    Iterator it = rules.iterator();
                    while (it.hasNext()) {
                        names.add(((RuleEntry) it.next()).ruleName);
                    }
                    dialogs2.showChoiceDialog(title2, names, -1, new ChoiceContinuation(json, (ArrayList) rules, done));
                    break;
                }
            default:
                int[] codes2 = MainActivity.codes;
                List services = (List) first;
                Preconditions.checkParameterNotNull(services, "$list");
                MainActivity mainActivity = (MainActivity) second;
                Preconditions.checkParameterNotNull(mainActivity, "this$0");
                List enabled = (List) third;
                Preconditions.checkParameterNotNull(enabled, "$on");
                Function1 done2 = (Function1) fourth;
                Preconditions.checkParameterNotNull(done2, "$done");
                // With no services, a message is shown instead of an empty picker.
                if (services.isEmpty()) {
                    DialogHelper dialogs3 = mainActivity.dialogs();
                    String title3 = mainActivity.text(R.string.a11y_pick);
                    String message3 = mainActivity.text(R.string.a11y_none);
                    dialogs3.showMessage(title3, message3);
                    break;
                } else {
                    DialogHelper dialogs4 = mainActivity.dialogs();
                    String title4 = mainActivity.text(R.string.a11y_pick);
                    ArrayList labels = new ArrayList<>(ListUtils.sizeOrDefault(services));
                    Iterator it2 = services.iterator();
                    while (it2.hasNext()) {
                        DialogContent dialogContent = (DialogContent) it2.next();
                        String component = (String) dialogContent.id;
                        // Each line shows the label and the component's part after the last '/'. A
                        // suffix is added when the component is in the enabled list.
                        labels.add(mainActivity.text(R.string.a11y_item, (String) dialogContent.label, TextUtils.afterLast(component, '/')) + (ComponentUtils.containsComponent(enabled, component) ? mainActivity.text(R.string.sep_list).concat(mainActivity.text(R.string.a11y_on_now)) : ""));
                    }
                    dialogs4.showChoiceDialog(title4, labels, -1, new ItemSelectedCallback((MenuChoiceAction) done2, (ArrayList) services, 1));
                    break;
                }
        }
    }
}
