/*
 * Groups several unrelated callbacks into one Lambda class, where the int kind picks the branch
 * and the two Object fields unit and captured hold whatever that branch casts them to. The
 * no-argument invoke launches an app, forwards a JSON object to a function, or opens a choice
 * dialog for audio channel or speech engine. The one-argument invoke builds hotspot shell
 * commands, speaks one of three status messages chosen by a result code, opens a dialog of actions
 * in a category, or formats one JSON array entry. Each kind must be paired with the field types
 * its branch expects, since every branch casts without checking.
 */
package app.actions;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.shizuku.ShizukuBridge;
import com.bralavan.screenreader.ui.MainActivity;

import app.label.InstalledApp;
import app.screenreader.util.AppUtils;
import app.settings.ActionRegistry;
import app.settings.ChannelListHolderAlt;
import app.settings.DialogHelper;
import app.settings.ListSelectionTask;
import app.settings.ActionSpec;
import app.settings.SettingsManager;
import app.settings.SpeechSettingAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/** Callback shared by several actions; {@code kind} selects what it does. */
public final class ActionTask extends Lambda implements Function1, Function0 {
    /**
     * Selects the branch in both invoke methods; the same value means different things in each, so
     * it must match the types stored in unit and captured.
     */
    public final int kind;

    /**
     * The arguments are stored as given; the branch chosen by kind casts them later.
     */
    public ActionTask(Object unit, Object captured, int kind) {
        super(1);
        this.kind = kind;
        this.unit = unit;
        this.captured = captured;
    }

    /**
     * Always builds a kind 1 callback, storing the runner in captured and the name in unit, the
     * reverse of the general constructor's argument order.
     */
    public ActionTask(DeviceActionRunner runner, String name) {
        super(1);
        this.kind = 1;
        this.captured = runner;
        this.unit = name;
    }

    @Override
    public Object invoke() {
        Object obj2 = this.captured;
        Object obj3 = this.unit;
        switch (this.kind) {
            case 2: {
                // Unit is the activity and captured the app. When the package manager has no
                // launch intent for the package it returns null, and then nothing starts but Unit
                // is still returned.
                MainActivity mainActivity = (MainActivity) obj3;
                Intent launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage(((InstalledApp) obj2).pkg);
                if (launchIntentForPackage != null) mainActivity.startActivity(launchIntentForPackage);
                return Unit.INSTANCE;
            }
            case 3: {
                // Hands the captured JSON object to the function held in unit and drops that
                // function's result.
                JSONObject jSONObject = (JSONObject) obj2;
                ((Function1) obj3).invoke(jSONObject);
                return Unit.INSTANCE;
            }
            case 5: {
                // Labels are built in enum order, so a label's position equals its channel's
                // ordinal, which lets the captured channel's ordinal preselect its row.
                MainActivity mainActivity3 = (MainActivity) obj3;
                DialogHelper dialogs = mainActivity3.getDialogs();
                String title = mainActivity3.resString(R.string.ch_title);
                EnumEntries channels = ChannelListHolderAlt.channels;
                ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(channels, 10));
                Iterator iterator = channels.iterator();
                while (iterator.hasNext()) {
                    labels.add(mainActivity3.resString(((AudioChannel) iterator.next()).labelRes));
                }
                // The choice is handled by a SpeechSettingAction of kind 4 bound to the same
                // activity.
                dialogs.showChoiceDialog(title, labels, ((AudioChannel) obj2).ordinal(), new SpeechSettingAction(4, mainActivity3));
                return Unit.INSTANCE;
            }
            default: {
                // Builds two lists that line up row for row, each with the default entry at index
                // 0: shown labels and engine names. Example: engines A and B give labels [default
                // text, A label, B label] and names [default, A name, B name].
                MainActivity mainActivity = (MainActivity) obj3;
                List defaultLabel = AppUtils.listOf(mainActivity.formatResString(R.string.rd_engine_default, new Object[0]));
                ArrayList<TextToSpeech.EngineInfo> engines = (ArrayList<TextToSpeech.EngineInfo>) obj2;
                ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(engines, 10));
                for (TextToSpeech.EngineInfo info : engines) {
                    labels.add(info.label);
                }
                List dialogEntries = CollectionsKt.plus(defaultLabel, labels);
                List defaultName = AppUtils.listOf("");
                ArrayList<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(engines, 10));
                for (TextToSpeech.EngineInfo info : engines) {
                    names.add(info.name);
                }
                List allNames = CollectionsKt.plus(defaultName, names);
                DialogHelper dialogs = mainActivity.getDialogs();
                String title = mainActivity.resString(R.string.rd_engine);
                // A stored speech_engine value that is not in the names list gives -1, which falls
                // back to row 0, the default entry.
                int indexOf = allNames.indexOf(Core.INSTANCE.get("speech_engine"));
                // The selection handler gets the same names list in the order of the shown labels.
                dialogs.showChoiceDialog(title, dialogEntries, indexOf >= 0 ? indexOf : 0, new ListSelectionTask(allNames, mainActivity, 4));
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public final Object invoke(Object obj) {
        // JSON lookups below can throw checked exceptions; the catch hands them on unchanged
        // through sneakyThrow.
        try {
            Object obj2 = this.captured;
            Object obj3 = this.unit;
            switch (this.kind) {
                case 0:
                    // The argument is a Boolean. True yields two commands, a WPA2 hotspot start
                    // with unit as the network name and captured as the passphrase, then an open
                    // start with the same name; false yields one stop command. Blank values fall
                    // back to built-in defaults and each value passes through shellQuote.
                    return ((Boolean) obj).booleanValue() ?
                            ArraysKt.asList(new String[]{"cmd wifi start-softap " + ShizukuBridge.shellQuote(StringsKt.isBlank((String) obj3) ? "AcmeReader" : (String) obj3) + " wpa2 " + ShizukuBridge.shellQuote(StringsKt.isBlank((String) obj2) ? "acmereader" : (String) obj2), "cmd wifi start-softap " + ShizukuBridge.shellQuote(StringsKt.isBlank((String) obj3) ? "AcmeReader" : (String) obj3) + " open"}) : AppUtils.listOf("cmd wifi stop-softap");
                case 1: {
                    // Result code 1 speaks the sent message with the name, 4 the not-found message
                    // with the name, and any other code the no-answer message. Example: code 2
                    // speaks the no-answer text.
                    int intValue = ((Number) obj).intValue();
                    String str = (String) obj3;
                    DeviceActionRunner runner = (DeviceActionRunner) obj2;
                    String string;
                    if (intValue != 1) {
                        if (intValue == 4) {
                            string = runner.getString(R.string.rd_fmd_not_found, str);
                        } else {
                            string = runner.getString(R.string.rd_fmd_no_answer);
                        }
                    } else {
                        string = runner.getString(R.string.rd_fmd_sent, str);
                    }
                    Core.speak(string, false, false);
                    return Unit.INSTANCE;
                }
                case 4: {
                    // The argument is a category index; it also indexes categoryLabelIds for the
                    // title, so it must be in that array's range.
                    int intValue2 = ((Number) obj).intValue();
                    ArrayList<ActionSpec> actionsInCategory = new ArrayList<>();
                    for (Object item : ActionRegistry.actions) {
                        // The category index is matched against each setting's max field.
                        if (((ActionSpec) item).max == intValue2) {
                            actionsInCategory.add((ActionSpec) item);
                        }
                    }
                    MainActivity mainActivity2 = (MainActivity) obj3;
                    DialogHelper dialogs = mainActivity2.getDialogs();
                    String title = mainActivity2.resString(ActionRegistry.categoryLabelIds[intValue2]);
                    ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(actionsInCategory, 10));
                    for (ActionSpec t : actionsInCategory) {
                        // Each label is the action's min string resource, with a suffix appended
                        // when its enabled flag is set.
                        labels.add(mainActivity2.resString(t.min).concat(t.enabled ? mainActivity2.resString(R.string.needs_shizuku_suffix) : ""));
                    }
                    // Passing -1 preselects no row; the continuation gets the filtered list in the
                    // same order as the labels, plus the function held in captured.
                    dialogs.showChoiceDialog(title, labels, -1, new ChoiceContinuation(actionsInCategory, mainActivity2, (Function1) obj2));
                    return Unit.INSTANCE;
                }
                case 7: {
                    // The argument indexes the captured array; a missing entry or one that is not
                    // an object makes getJSONObject throw JSONException, which escapes through
                    // sneakyThrow.
                    MainActivity mAct = (MainActivity) obj3;
                    JSONArray arr = (JSONArray) obj2;
                    int index = ((Number) obj).intValue();

                    return mAct.formatEntry(arr.getJSONObject(index));
                }
                default: {
                    // Same as kind 7, except the activity is reached through the SettingsManager
                    // held in unit.
                    int index = ((Number) obj).intValue();
                    MainActivity mAct = ((SettingsManager) obj3).activity;
                    JSONArray arr = (JSONArray) obj2;

                    return mAct.formatEntry(arr.getJSONObject(index));
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type is never produced and only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Their concrete types depend on kind and on which invoke method is called.
     */
    public final Object unit, captured;
}
