/*
 * Runs one of three deferred jobs against a MainActivity, chosen by kind and fed by the untyped
 * payload and extra fields, which each branch casts to the types it expects. Kind 0 turns a list
 * of pairs into a picker. Kind 1 gathers rules from other apps' content providers and hands them
 * to uiHandler. Any other kind refills a shared list of TTS engines and relabels a row. If payload
 * or extra do not match the kind, the casts throw ClassCastException once run reaches that branch.
 */
package app.settings;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.label.Interop;
import app.label.InstalledApp;
import app.label.RuleEntry;
import app.label.UiTask;
import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredTask implements Runnable {
    public final MainActivity activity;
    public final Object payload;
    public final Object extra;
    public final int kind;

    /**
     * Builds the engine-refresh job; kind 2 falls to the default branch, which changes engines in
     * place, so the caller's own list sees the refreshed contents.
     */
    public DeferredTask(LinearLayout engineRow, MainActivity act, ArrayList engines) {
        this.kind = 2;
        this.payload = engines;
        this.activity = act;
        this.extra = engineRow;
    }

    /**
     * kind 0 expects a List of Pair with String seconds plus a Function1; kind 1 expects a
     * JSONObject plus a Function0; other kinds expect an ArrayList plus a LinearLayout.
     */
    public DeferredTask(MainActivity activity, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.extra = extra;
    }


    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Object extra = this.extra;
        Object payload = this.payload;
        switch (this.kind) {
            case 0: {
                int[] ids = MainActivity.ids;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                List list = (List) payload;
                Intrinsics.checkNotNullParameter(list, "$apps");
                Function1 function1 = (Function1) extra;
                Intrinsics.checkNotNullParameter(function1, "$done");
                DialogHelper readerStats = activity.readerStats();
                String title = activity.stringOf(R.string.pick_app);
                // Picker labels are the Pair seconds in list order, so picker position i
                // corresponds to element i of list, which ItemSelectedCallback receives together
                // with function1.
                int capacity = CollectionsKt.collectionSizeOrDefault(list, 10);
                ArrayList arrayList = new ArrayList(capacity);
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    arrayList.add((String) ((Pair) it.next()).getSecond());
                }
                readerStats.showPicker(title, arrayList, -1, new ItemSelectedCallback(function1, list, 0));
                return;
            }
            case 1: {
                int[] ids = MainActivity.ids;
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                JSONObject json = (JSONObject) payload;
                Intrinsics.checkNotNullParameter(json, "$o");
                Function0 callback = (Function0) extra;
                Intrinsics.checkNotNullParameter(callback, "$done");
                Handler mainHandler = Interop.mainHandler;
                ArrayList arrayList2 = new ArrayList();
                Iterator it2 = Interop.listInteropApps(mainActivity).iterator();
                while (it2.hasNext()) {
                    InstalledApp installedApp = (InstalledApp) it2.next();
                    try {
                        Cursor query = mainActivity.getContentResolver().query(Uri.parse("content://" + installedApp.pkg + ".interop/rules"), (String[]) null, (String) null, (String[]) null, (String) null);
                        if (query != null) {
                            try {
                                int columnIndex = query.getColumnIndex("_id");
                                int columnIndex2 = query.getColumnIndex("name");
                                int columnIndex3 = query.getColumnIndex("enabled");
                                while (query.moveToNext()) {
                                    long id = query.getLong(columnIndex);
                                    String string = query.getString(columnIndex2);
                                    // A null name becomes an empty string so that RuleEntry always
                                    // gets a non-null name.
                                    if (string == null) {
                                        string = "";
                                    }
                                    // The enabled value is read when the column exists but is not
                                    // kept, so disabled rules are listed as well.
                                    if (columnIndex3 >= 0) {
                                        query.getInt(columnIndex3);
                                    }
                                    // Rows added before a later failure in the same cursor stay in
                                    // the list, so one app can contribute a partial set.
                                    arrayList2.add(new RuleEntry(id, string, installedApp.pkg));
                                }
                            } catch (Throwable th) {
                                // Closes the cursor before rethrowing; an Exception rethrown here
                                // is then caught and logged by the per-app handler.
                                CloseableKt.closeFinally(query, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(query, (Throwable) null);
                        }
                    } catch (Exception e2) {
                        Log.w("FSR.Interop", "rules " + installedApp.pkg, e2);
                    }
                }
                // The collected entries, json and callback go to a UiTask of kind 1 posted on
                // uiHandler, so they are handled there rather than on the thread running this job.
                mainActivity.uiHandler.post(new UiTask(arrayList2, mainActivity, json, callback, 1));
                return;
            }
            default: {
                int[] ids = MainActivity.ids;
                ArrayList arrayList3 = (ArrayList) payload;
                Intrinsics.checkNotNullParameter(arrayList3, "$engines");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                LinearLayout linearLayout = (LinearLayout) extra;
                Intrinsics.checkNotNullParameter(linearLayout, "$engineRow");
                // Clearing comes first, so a null tts leaves the list empty instead of keeping
                // stale engines.
                arrayList3.clear();
                TextToSpeech textToSpeech = activity.tts;
                if (textToSpeech != null) {
                    List engines = textToSpeech.getEngines();
                    if (engines != null) {
                        arrayList3.addAll(engines);
                    }
                }
                // The label is the row's second child; if that child is not a TextView, nothing is
                // updated.
                View childAt = linearLayout.getChildAt(1);
                TextView textView = null;
                if (childAt instanceof TextView) {
                    textView = (TextView) childAt;
                }
                if (textView != null) {
                    // engineLabel receives the stored speech_engine setting and the refreshed
                    // list.
                    textView.setText(activity.engineLabel(Core.INSTANCE.get("speech_engine"), arrayList3));
                    return;
                }
                return;
            }
        }
    }
}
