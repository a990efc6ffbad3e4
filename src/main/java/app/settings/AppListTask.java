/*
 * Builds one of two app lists for MainActivity and hands the result back through activity.handler
 * instead of returning it. The constructor's int picks the list: 0 reads the enabled accessibility
 * services from secure settings and gathers the installed services other than this reader's own;
 * any other value gathers launcher apps, one entry per package, sorted with PairComparator. The
 * done callback is never called here; it travels inside the posted UiTask or DeferredTask, which
 * run after this method returns.
 */
package app.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.ComponentUtils;
import com.bralavan.screenreader.ui.MainActivity;

import app.label.UiTask;
import app.screenreader.util.AppUtils;

import kotlin.jvm.functions.Function1;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;
import java.util.regex.Pattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Runnable used by MainActivity to collect accessibility services or launcher apps and post them back.
 */
public final class AppListTask implements Runnable {
    /**
     * Selects the branch in run: 0 for accessibility services, any other value for launcher apps.
     */
    public final int mode;
        public final MainActivity activity;
        public final Function1 doneCallback;

        public AppListTask(MainActivity activity, Function1 doneCallback, int i) {
            this.mode = i;
            this.activity = activity;
            this.doneCallback = doneCallback;
        }

        @Override
        public final void run() {
            MainActivity activity = this.activity;
            Function1 function1 = doneCallback;

            switch (mode) {
                case 0:
                    int[] iArr = MainActivity.ids;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    Intrinsics.checkNotNullParameter(function1, "$done");
                    // Flattened name of this app's own ReaderService, used below to leave it out
                    // of the list.
                    ComponentName componentName = new ComponentName(activity, ReaderService.class);
                    String flatten = componentName.flattenToString();
                    Intrinsics.checkNotNullExpressionValue(flatten, "flattenToString(...)");

                    // The setting can be absent, in which case getString returns null; an empty
                    // string is parsed instead.
                    String str = Settings.Secure.getString(activity.getContentResolver(), "enabled_accessibility_services");

                    if (str == null) {
                        str = "";
                    }

                    List enabled = ComponentUtils.parseComponents(str);

                    // A null parse result becomes an empty list, so UiTask always receives a
                    // non-null list of enabled components.
                    List enabledModes = enabled == null ? EmptyList.INSTANCE : enabled;

                    Iterable installed = AppUtils.getAccessibilityServices(activity);

                    // Every installed service except this reader itself
                    ArrayList destination = new ArrayList();
                    for (Object element : installed) {
                        Pair service = (Pair) element;

                        Pattern pattern = ComponentUtils.COMPONENT_PATTERN;
                        String componentNameStr = (String) service.getFirst();
                        // Both names go through normalizeComponent before they are compared, so
                        // any spelling that normalizes to the reader's own component is dropped.
                        String flattenComponent = ComponentUtils.normalizeComponent(componentNameStr);
                        String normalizedCurrent = ComponentUtils.normalizeComponent(flatten);

                        boolean notSelf = !Intrinsics.areEqual(flattenComponent, normalizedCurrent);

                        if (notSelf) {
                            destination.add(element);
                        }
                    }

                    // Posts the filtered installed services together with the enabled list;
                    // nothing is shown directly from this method.
                    activity.handler.post(
                            new UiTask(destination, activity, enabledModes, (MenuChoiceAction) function1, 2));
                    return;

                default:
                    int[] iArr2 = MainActivity.ids;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    Intrinsics.checkNotNullParameter(function1, "$done");
                    PackageManager pm = activity.getPackageManager();
                    Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                    Intrinsics.checkNotNullExpressionValue(intent, "addCategory(...)");
                    Iterable launchers = pm.queryIntentActivities(intent, 0);
                    Intrinsics.checkNotNullExpressionValue(launchers, "queryIntentActivities(...)");
                    // Each launcher activity becomes a (package name, label) pair, with the label
                    // loaded through the PackageManager.
                    ArrayList names = new ArrayList(CollectionsKt.collectionSizeOrDefault(launchers, 10));
                    for (ResolveInfo resolveInfo : (Iterable<ResolveInfo>) launchers) {
                        String pkg = resolveInfo.activityInfo.packageName;
                        String label = resolveInfo.loadLabel(pm).toString();
                        names.add(new Pair(pkg, label));
                    }
                    // Keep the first entry of each package
                    HashSet seen = new HashSet();
                    ArrayList unique = new ArrayList();
                    for (Object element : names) {
                        Pair app = (Pair) element;
                        // HashSet.add returns false for a package already seen, so when an app has
                        // two launcher activities only the first one returned by
                        // queryIntentActivities is kept, with that activity's label.
                        if (seen.add((String) app.getFirst())) {
                            unique.add(element);
                        }
                    }
                    // The deduplicated pairs are sorted into a new list, which is posted to
                    // DeferredTask together with the callback.
                    List list2 = CollectionsKt.sortedWith(unique, new PairComparator(0));
                    activity.handler.post(new DeferredTask(activity, list2, function1, 0));
                    return;
            }
        }
}
