/*
 * Bundles three Runnable bodies chosen by kind, reading inputs from four untyped fields that
 * callers must fill with the types each kind casts to. Kind 0 asks the main companion app to
 * toggle through an ordered broadcast, racing the reply against a 4000 ms timeout and the send
 * error path through a shared answered flag. Kind 1 shows a picker of companion rules, and the
 * default kind shows a picker of accessibility services. Both pickers fall back to a message
 * dialog when their list is empty.
 */
package app.label;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.shizuku.ComponentUtils;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.ChoiceContinuation;

import app.settings.DialogHelper;
import app.settings.ItemSelectedCallback;
import app.settings.MenuChoiceAction;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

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
                Intrinsics.checkNotNullParameter(c, "$c");
                Runnable timeout = (Runnable) second;
                Intrinsics.checkNotNullParameter(timeout, "$timeout");
                BooleanRef answered = (BooleanRef) third;
                Intrinsics.checkNotNullParameter(answered, "$answered");
                Function2 function2 = (Function2) fourth;
                Intrinsics.checkNotNullParameter(function2, "$done");
                try {
                    // Unlike RuleRunner, which takes its target as an argument, this request
                    // always goes to the main companion package.
                    Intent intentPutExtra = new Intent("com.gesturecommander.app.action.TOGGLE_LIVE").setPackage("com.gesturecommander.app").putExtra("from", c.getPackageName());
                    Intrinsics.checkNotNullExpressionValue(intentPutExtra, "putExtra(...)");
                    // Kind 1 makes the receiver pass both the code and the data to done, and it
                    // maps an untouched initial code 0 to -2.
                    c.sendOrderedBroadcast(intentPutExtra, "com.bralavan.permission.LINK", new InteropReceiver(answered, timeout, function2, 1), Interop.mainHandler, 0, null, null);
                    // The timeout is posted after the send. If the reply has already arrived, the
                    // timeout's flag check turns it into a no-op.
                    Interop.mainHandler.postDelayed(timeout, 4000L);
                    break;
                } catch (Exception e) {
                    Log.w("FSR.Interop", "live", e);
                    // A failed send reports code 5 with no data, but only if nothing has answered
                    // first.
                    if (!answered.element) {
                        answered.element = true;
                        function2.invoke(5, null);
                        break;
                    }
                }
                break;
            case 1:
                int[] codes = MainActivity.codes;
                List rules = (List) first;
                Intrinsics.checkNotNullParameter(rules, "$rules");
                MainActivity activity = (MainActivity) second;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                JSONObject json = (JSONObject) third;
                Intrinsics.checkNotNullParameter(json, "$o");
                Function0 done = (Function0) fourth;
                Intrinsics.checkNotNullParameter(done, "$done");
                // With no rules, only a message is shown and done is not called on this path.
                if (rules.isEmpty()) {
                    DialogHelper dialogs = activity.dialogs();
                    String title = activity.text(R.string.fmd_pick_rule);
                    String message = activity.text(R.string.fmd_rules_none);
                    dialogs.showMessage(title, message);
                    break;
                } else {
                    DialogHelper dialogs2 = activity.dialogs();
                    String title2 = activity.text(R.string.fmd_pick_rule);
                    // The names follow the rules in the same order, so a chosen index maps
                    // directly to the matching RuleEntry that ChoiceContinuation receives.
                    ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rules, 10));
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
                Intrinsics.checkNotNullParameter(services, "$list");
                MainActivity mainActivity = (MainActivity) second;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                List enabled = (List) third;
                Intrinsics.checkNotNullParameter(enabled, "$on");
                Function1 done2 = (Function1) fourth;
                Intrinsics.checkNotNullParameter(done2, "$done");
                // With no services, only a message is shown and done is not called on this path.
                if (services.isEmpty()) {
                    DialogHelper dialogs3 = mainActivity.dialogs();
                    String title3 = mainActivity.text(R.string.a11y_pick);
                    String message3 = mainActivity.text(R.string.a11y_none);
                    dialogs3.showMessage(title3, message3);
                    break;
                } else {
                    DialogHelper dialogs4 = mainActivity.dialogs();
                    String title4 = mainActivity.text(R.string.a11y_pick);
                    ArrayList labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(services, 10));
                    Iterator it2 = services.iterator();
                    while (it2.hasNext()) {
                        // Each element is a Pair of a component string, of which only the part
                        // after the last '/' is shown, and its label.
                        Pair service = (Pair) it2.next();
                        String component = (String) service.getFirst();
                        // For component a.b/.Svc with label Reader, the item combines Reader and
                        // .Svc. When the enabled list contains that component, the separator and
                        // the on-now text are appended. A component without '/' is shown whole.
                        labels.add(mainActivity.text(R.string.a11y_item, (String) service.getSecond(), StringsKt.substringAfterLast(component, '/', component)) + (ComponentUtils.containsComponent(enabled, component) ? mainActivity.text(R.string.sep_list).concat(mainActivity.text(R.string.a11y_on_now)) : ""));
                    }
                    // The labels keep the list order, so the callback can map the chosen index
                    // back to the same Pair. The trailing 1 selects which behaviour
                    // ItemSelectedCallback uses.
                    dialogs4.showChoiceDialog(title4, labels, -1, new ItemSelectedCallback((MenuChoiceAction) done2, (ArrayList) services, 1));
                    break;
                }
        }
    }
}
