/*
 * Builds every settings screen of the reader in code and moves between them with a stack of screen
 * names. render() takes the top name, splits it at the first colon into a base and an argument,
 * builds that screen's view and sets it as content. openScreen pushes a name and back pops one,
 * each followed by a render. Settings are read from and written to Core, and changes the running
 * ReaderService must see are posted to its main handler. Gesture actions are stored per gesture
 * key as JSON arrays that the editor dialogs load, change, save and then reload into the service.
 */
package com.bralavan.screenreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.ShizukuBridge;

import app.actions.ActionTask;
import app.actions.AudioChannel;
import app.actions.EarconPlayer;
import app.actions.OverlayDialogs;
import app.actions.ServiceActionTask;
import app.label.EditionLabel;
import app.label.InstalledApp;
import app.label.Interop;
import app.screenreader.util.AppUtils;
import app.settings.ActionCategory;
import app.settings.ActionRegistry;
import app.settings.AppListTask;
import app.settings.ChoiceOpener;
import app.settings.ConditionItemMenu;
import app.settings.ConditionTextEditor;
import app.settings.ConstraintActionListener;
import app.settings.DeferredTask;
import app.settings.DialogHelper;
import app.settings.FlagToggle;
import app.settings.GestureMenuAction;
import app.settings.GestureOptionClickListener;
import app.settings.GestureTask;
import app.settings.ItemComparator;
import app.settings.JsonValueWriter;
import app.settings.LabelActions;
import app.settings.LanguagePickerAction;
import app.settings.ListItemAction;
import app.settings.ListSelectionTask;
import app.settings.MainMenuAction;
import app.settings.MenuChoiceAction;
import app.settings.NotifyAdapterTask;
import app.settings.OptionMenuAction;
import app.settings.PrefSpec;
import app.settings.ProfileActions;
import app.settings.ProfileEditAction;
import app.settings.ActionSpec;
import app.settings.SettingsManager;
import app.settings.SettingsTask;
import app.settings.SoundImportTask;
import app.settings.SoundMenuTask;
import app.settings.SpeechSettingAction;
import app.settings.TtsInitListener;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher and settings screen. Screens are built in code with DialogHelper; their names sit
 * on backStack (empty = the root menu), which survives recreate().
 */
public class MainActivity extends Activity {

    // Titles of the four gesture groups; "group:N" shows groupKeys[N - 1].
    public static final int[] groupTitles = {R.string.grp_swipe, R.string.grp_two_part, R.string.grp_tap, R.string.grp_multi_swipe};
    // The same group titles under the names that DeferredTask, UiTask and other settings helpers read.
    public static final int[] ids = groupTitles;
    /**
     * codes, itemIds and ids are the same array object as groupTitles, so a write through any of
     * these names changes all of them.
     */
    public static final int[] codes = groupTitles;
    public static final int[] itemIds = groupTitles;

    /** Gesture keys (AccessibilityService.GESTURE_* without the prefix, lower case), group by group. */
    public static final String[][] groupKeys = {
            {"swipe_up", "swipe_down", "swipe_left", "swipe_right"},
            {"swipe_left_and_right", "swipe_right_and_left", "swipe_up_and_down", "swipe_down_and_up",
                    "swipe_left_and_up", "swipe_left_and_down", "swipe_right_and_up", "swipe_right_and_down",
                    "swipe_up_and_left", "swipe_up_and_right", "swipe_down_and_left", "swipe_down_and_right"},
            {"double_tap", "double_tap_and_hold", "2_finger_single_tap", "2_finger_double_tap", "2_finger_triple_tap",
                    "3_finger_single_tap", "3_finger_double_tap", "3_finger_triple_tap",
                    "4_finger_single_tap", "4_finger_double_tap", "4_finger_triple_tap",
                    "2_finger_double_tap_and_hold", "3_finger_double_tap_and_hold", "4_finger_double_tap_and_hold",
                    "2_finger_triple_tap_and_hold", "3_finger_single_tap_and_hold", "3_finger_triple_tap_and_hold"},
            {"2_finger_swipe_up", "2_finger_swipe_down", "2_finger_swipe_left", "2_finger_swipe_right",
                    "3_finger_swipe_up", "3_finger_swipe_down", "3_finger_swipe_left", "3_finger_swipe_right",
                    "4_finger_swipe_up", "4_finger_swipe_down", "4_finger_swipe_left", "4_finger_swipe_right"}};

    // Same order as groupKeys, flattened.
    private static final int[] GESTURE_LABELS = {
            R.string.g_swipe_up, R.string.g_swipe_down, R.string.g_swipe_left, R.string.g_swipe_right,
            R.string.g_swipe_left_and_right, R.string.g_swipe_right_and_left, R.string.g_swipe_up_and_down, R.string.g_swipe_down_and_up,
            R.string.g_swipe_left_and_up, R.string.g_swipe_left_and_down, R.string.g_swipe_right_and_up, R.string.g_swipe_right_and_down,
            R.string.g_swipe_up_and_left, R.string.g_swipe_up_and_right, R.string.g_swipe_down_and_left, R.string.g_swipe_down_and_right,
            R.string.g_double_tap, R.string.g_double_tap_and_hold, R.string.g_2_finger_single_tap, R.string.g_2_finger_double_tap,
            R.string.g_2_finger_triple_tap, R.string.g_3_finger_single_tap, R.string.g_3_finger_double_tap, R.string.g_3_finger_triple_tap,
            R.string.g_4_finger_single_tap, R.string.g_4_finger_double_tap, R.string.g_4_finger_triple_tap,
            R.string.g_2_finger_double_tap_and_hold, R.string.g_3_finger_double_tap_and_hold, R.string.g_4_finger_double_tap_and_hold,
            R.string.g_2_finger_triple_tap_and_hold, R.string.g_3_finger_single_tap_and_hold, R.string.g_3_finger_triple_tap_and_hold,
            R.string.g_2_finger_swipe_up, R.string.g_2_finger_swipe_down, R.string.g_2_finger_swipe_left, R.string.g_2_finger_swipe_right,
            R.string.g_3_finger_swipe_up, R.string.g_3_finger_swipe_down, R.string.g_3_finger_swipe_left, R.string.g_3_finger_swipe_right,
            R.string.g_4_finger_swipe_up, R.string.g_4_finger_swipe_down, R.string.g_4_finger_swipe_left, R.string.g_4_finger_swipe_right};

    /** Gesture key to its name's string resource. */
    public static final Map<String, Integer> gestureNames = new LinkedHashMap<>();

    static {
        // k runs across all groups, so GESTURE_LABELS must hold one label per key in flattened
        // groupKeys order (4 + 12 + 17 + 12 = 45). The LinkedHashMap keeps that order for
        // gestureIds.
        int k = 0;
        for (String[] group : groupKeys) {
            for (String key : group) gestureNames.put(key, GESTURE_LABELS[k++]);
        }
    }

    // The 21 app languages; entry 0 ("") follows the system.
    public static final int[] LANGUAGE_NAMES = {
            R.string.lang_name_system, R.string.lang_name_en, R.string.lang_name_ar, R.string.lang_name_fr, R.string.lang_name_de, R.string.lang_name_es,
            R.string.lang_name_it, R.string.lang_name_pt, R.string.lang_name_ru, R.string.lang_name_tr, R.string.lang_name_fa, R.string.lang_name_ur,
            R.string.lang_name_hi, R.string.lang_name_bn, R.string.lang_name_id, R.string.lang_name_ms, R.string.lang_name_zh, R.string.lang_name_ja,
            R.string.lang_name_ko, R.string.lang_name_nl, R.string.lang_name_pl};
    /**
     * Parallel to LANGUAGE_NAMES: entry i is the code whose name is LANGUAGE_NAMES[i], so both
     * arrays must keep the same length and order.
     */
    public static final String[] LANGUAGE_CODES = {
            "", "en", "ar", "fr", "de", "es", "it", "pt", "ru", "tr", "fa", "ur", "hi", "bn", "id", "ms", "zh", "ja", "ko", "nl", "pl"};
    /**
     * Same array object as LANGUAGE_CODES.
     */
    public static final String[] localeCodes = LANGUAGE_CODES;

    // Speech languages ("speech_lang"), on the speech screen and in a profile.
    static final String[] SPEECH_LANGS = {"auto", "en", "ar", "system"};
    /**
     * Parallel to SPEECH_LANGS; a stored value not in that list shows as entry 0, auto.
     */
    static final int[] SPEECH_LANG_LABELS = {R.string.sl_auto, R.string.sl_en, R.string.sl_ar, R.string.sl_system};

    // Request code of the document pickers; 7 is the sound file picker's.
    static final int REQ_DOCUMENT = 8;

    /**
     * handler and uiHandler are the same main-looper Handler; onDestroy clears everything queued
     * on it.
     */
    public Handler handler;
    public Handler uiHandler;
    /**
     * Cached pool for app lists, sound imports and rule loading; onDestroy shuts it down, after
     * which it takes no new tasks.
     */
    public ExecutorService executor;
    /**
     * The activity's own engine for the speech screen. It is created on that screen's first render
     * and shut down in onDestroy or applySpeechEngine.
     */
    public TextToSpeech tts;
    /**
     * Screen names such as "speech" or "group:2"; the last entry is the screen on show, and an
     * empty stack is the root menu.
     */
    public ArrayList<String> backStack = new ArrayList<>();
    /**
     * Only list() sets this and every render clears it, so column screens never have one.
     */
    public Lambda refreshCallback;
    /**
     * Sound slot waiting for a file from request code 7; -1 means no import is pending.
     */
    public int pendingSoundIndex = -1;
    public DialogHelper dialogs;
    public SettingsManager settings;

    /**
     * Callback of the document picker in flight. It is cleared before it runs, or when the picker
     * cannot start.
     */
    Function1 pendingDocument;
    // The action menu last opened, which setConstraintEnabled edits.
    String editGesture;
    /**
     * This is the loaded array itself, so changes made to its elements are saved when it is
     * written back.
     */
    JSONArray editActions;
    int editIndex;
    /**
     * Engine list shared by the engine row's tasks and TtsInitListener; it lives as long as the
     * activity, across renders.
     */
    final ArrayList engines = new ArrayList();
    /**
     * Rows of the sounds screen by sound index; null on every other screen, so updateSound only
     * touches rows that are on show.
     */
    final LinearLayout[] soundRows = new LinearLayout[EarconPlayer.N];
    /**
     * Column of the screen being built; row() and toggle() append to it, so column() must run
     * first on each screen.
     */
    LinearLayout column;

    // ---- lifecycle

    @Override
    protected void attachBaseContext(Context base) {
        // The locale wrapper is applied before any resource is read, so getString in this activity
        // follows the chosen app language.
        super.attachBaseContext(AppUtils.wrapWithLocale(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        handler = new Handler(Looper.getMainLooper());
        uiHandler = handler;
        executor = Executors.newCachedThreadPool();
        dialogs = new DialogHelper(this);
        settings = new SettingsManager(this);
        // A recreated activity restores its stack before the first render, so it reopens on the
        // same screen.
        if (state != null) {
            ArrayList<String> saved = state.getStringArrayList("backStack");
            if (saved != null) backStack.addAll(saved);
        }
        render();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putStringArrayList("backStack", backStack);
    }

    // Coming back from another app (settings, share sheet, Shizuku) shows the changed state.
    @Override
    protected void onRestart() {
        super.onRestart();
        render();
    }

    @Override
    public void onBackPressed() {
        // At the root, back leaves the activity; otherwise it pops one screen and redraws, so
        // ["speech"] becomes [] and the root menu shows.
        if (backStack.isEmpty()) {
            super.onBackPressed();
            return;
        }
        backStack.remove(backStack.size() - 1);
        render();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or a missing result gives a null uri, which both branches treat as
        // nothing picked.
        Uri uri = (res == RESULT_OK && data != null) ? data.getData() : null;
        if (req == 7) {
            // The import runs on the executor. The slot resets even on cancel, so a later result
            // cannot land in a stale slot.
            if (uri != null && pendingSoundIndex >= 0) executor.execute(new SoundImportTask(this, pendingSoundIndex, uri));
            pendingSoundIndex = -1;
        } else if (req == REQ_DOCUMENT) {
            // The field is cleared before the callback runs, so the callback can open another
            // picker without having its own callback erased.
            Function1 cb = pendingDocument;
            pendingDocument = null;
            if (uri != null && cb != null) cb.invoke(uri);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops tasks still queued on the main handler so that none of them runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (tts != null) tts.shutdown();
        tts = null;
        // Running tasks may finish, but no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    // ---- dialogs and strings

    public DialogHelper dialogs() {
        return dialogs;
    }

    /**
     * Every helper accessor here ends in dialogs() and returns the same object.
     */
    public DialogHelper getDialogs() {
        return dialogs();
    }

    public DialogHelper dialogHelper() {
        return dialogs();
    }

    public DialogHelper readerStats() {
        return dialogs();
    }

    public String str(int id, Object... args) {
        // Without arguments the text is not run through String.format, so a literal % is kept.
        return args == null || args.length == 0 ? getString(id) : getString(id, args);
    }

    /**
     * text, label, localized, stringOf, resString and formatResString all pass their arguments
     * unchanged to str.
     */
    public String text(int id, Object... args) {
        return str(id, args);
    }

    public String label(int id, Object... args) {
        return str(id, args);
    }

    public String localized(int id, Object... args) {
        return str(id, args);
    }

    public String stringOf(int id, Object... args) {
        return str(id, args);
    }

    public String resString(int id, Object... args) {
        return str(id, args);
    }

    public String formatResString(int id, Object... args) {
        return str(id, args);
    }

    // ---- notices

    public void showToast(String s) {
        // Short toast on this activity; showNotice, showStatus and showMessage all end here.
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    public void showNotice(String s) {
        showToast(s);
    }

    public void showStatus(String s) {
        showToast(s);
    }

    public void showMessage(String s) {
        showToast(s);
    }

    // ---- navigation and refresh

    public void openScreen(String name) {
        // Pushes the name and redraws. The name may carry an argument after a colon, as with
        // "prof:" followed by a package name.
        backStack.add(name);
        render();
    }

    public void navigate(String name) {
        openScreen(name);
    }

    public void openSettings(String name) {
        openScreen(name);
    }

    /** Rebuilds the current screen from stored data. */
    public void refresh() {
        // Rebuilding through render also resets refreshCallback and soundRows for the current
        // screen.
        render();
    }

    public void refreshUi() {
        refresh();
    }

    public void refreshSettings() {
        refresh();
    }

    public void refreshList() {
        refresh();
    }

    /** Makes the running service pick up changed gestures. */
    public void reload() {
        ReaderService svc = ReaderService.instance;
        // Does nothing when no service is running; otherwise the task runs on the service's main
        // thread.
        if (svc != null) svc.mainHandler.post(new ServiceActionTask(svc, 5));
    }

    public void reloadGestures() {
        // reload only posts to the service; refresh then redraws the screen from the data just
        // saved.
        reload();
        refresh();
    }

    // ---- labels

    public String appLabel(String pkg) {
        try {
            // Any failure, such as a package that is no longer installed, shows the raw package
            // name instead.
            return getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } catch (Throwable e) {
            return pkg;
        }
    }

    public String gestureLabel(String key) {
        Integer id = gestureNames.get(key);
        // Unknown keys come back unchanged, so callers always get some text.
        return id != null ? getString(id) : key;
    }

    /** Gesture keys show their gesture name, anything else is taken as a package. */
    public String itemLabel(String key) {
        return gestureNames.containsKey(key) ? gestureLabel(key) : appLabel(key);
    }

    /** One gesture action as text: its name, then its arguments, delay and conditions. */
    public String formatEntry(JSONObject o) {
        // optString returns "" for a missing key, so absent fields are skipped below.
        String type = o.optString("type");
        ActionSpec spec = ActionRegistry.findAction(type);
        // The name comes from the string resource in spec.min; an unregistered type shows as its
        // raw type string.
        StringBuilder sb = new StringBuilder(spec != null ? getString(spec.min) : type);
        for (String k : new String[]{"param", "mode", "extra", "value"}) {
            String v = o.optString(k);
            // ": " follows only a non-empty name and only before param, and ", " joins the rest.
            // For example, param "hi" and mode "m" give "Name: hi, m", while an empty name gives
            // ", hi".
            if (!v.isEmpty()) sb.append(sb.length() > 0 && k.equals("param") ? ": " : ", ").append(v);
        }
        // A missing, zero or negative delay adds nothing.
        int delay = o.optInt("delay", 0);
        if (delay > 0) sb.append(", ").append(getString(R.string.ge_delay_ms, delay));
        JSONArray conds = o.optJSONArray("conds");
        if (conds != null && conds.length() > 0) {
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < conds.length(); i++) {
                JSONObject c = conds.optJSONObject(i);
                if (c != null) parts.add(conditionLabel(c));
            }
            // "OR" joins the conditions with the OR word; any other value, including a missing
            // one, joins them with AND.
            String sep = getString("OR".equals(o.optString("logic")) ? R.string.ge_or : R.string.ge_and);
            sb.append(" ").append(getString(R.string.ge_when, String.join(sep, parts)));
        }
        String s = sb.toString();
        // A disabled action keeps its text, wrapped in the disabled mark.
        return o.optBoolean("disabled") ? getString(R.string.am_disabled_mark, s) : s;
    }

    public String formatConstraint(JSONObject o) {
        return formatEntry(o);
    }

    public String actionLabel(JSONObject o) {
        return formatEntry(o);
    }

    public String conditionLabel(JSONObject c) {
        String type = c.optString("type");
        String s = type;
        // Linear search of screenEvents by label; a type that is not found keeps its raw name.
        for (Object item : ActionRegistry.screenEvents) {
            PrefSpec spec = (PrefSpec) item;
            if (type.equals(spec.label)) {
                s = getString(spec.pref);
                break;
            }
        }
        String param = c.optString("param");
        if (!param.isEmpty()) s = s + ": " + param;
        // A "not" condition gets its label wrapped in cond_not.
        return c.optBoolean("not") ? getString(R.string.cond_not, s) : s;
    }

    ArrayList<String> strings(int[] ids) {
        ArrayList<String> labels = new ArrayList<>();
        // Labels come out in id order, so they stay aligned with the parallel value arrays passed
        // beside them.
        for (int id : ids) labels.add(getString(id));
        return labels;
    }

    public String engineLabel(String name, ArrayList engines) {
        // A null or blank name stands for the default engine. Names not in the list show raw, as
        // happens before engines is filled.
        if (name == null || name.trim().isEmpty()) return getString(R.string.rd_engine_default);
        for (Object e : engines) {
            TextToSpeech.EngineInfo info = (TextToSpeech.EngineInfo) e;
            if (name.equals(info.name)) return info.label;
        }
        return name;
    }

    // ---- pickers

    /** Opens the system document picker; the chosen Uri goes to onPicked. */
    public void pickDocument(String name, Function1 onPicked, boolean create) {
        // Create mode writes a JSON file with name as the suggested title; open mode accepts any
        // type.
        Intent i = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(create ? "application/json" : "*/*");
        if (create) i.putExtra(Intent.EXTRA_TITLE, name);
        // Set before starting, because the result arrives later in onActivityResult.
        pendingDocument = onPicked;
        try {
            startActivityForResult(i, REQ_DOCUMENT);
        } catch (Throwable e) {
            pendingDocument = null;
            showToast(getString(R.string.io_failed));
        }
    }

    /** Lists the launcher apps; the picked package name goes to onPicked. */
    public void pickPackage(Function1 onPicked) {
        // Runs on the executor because listing apps queries the package manager.
        executor.execute(new AppListTask(this, onPicked, 1));
    }

    public void requestSelection(Function1 onPicked) {
        pickPackage(onPicked);
    }

    /** Category, then action, then its parameters; the finished action JSON goes to onPicked. */
    public void pickAction(Function1 onPicked) {
        // The first step lists the categories; ActionTask carries on with the chosen one and
        // finally hands the action JSON to onPicked.
        dialogs.showChoiceDialog(getString(R.string.gx_add_action), strings(ActionRegistry.categoryLabelIds), -1, new ActionTask(this, onPicked, 4));
    }

    public void runLater(Function1 onPicked) {
        pickAction(onPicked);
    }

    /** Asks for what the action needs, fills o, then runs done. */
    public void applySetting(ActionSpec spec, JSONObject o, Function0 done) {
        // spec.min serves as the title resource, as it does in formatEntry.
        ActionCategory ask = spec.ask;
        String title = getString(spec.min);
        String param = o.optString("param");
        // The rule and channel steps call done as a Kotlin () -> Any?, which refuses a Lambda of another arity.
        Function0 next = done::invoke;
        // A null ask counts as NONE, which reaches default and runs done at once.
        switch (ask == null ? ActionCategory.NONE : ask) {
            case NAV: {
                ArrayList<String> labels = new ArrayList<>();
                // Only granularities listed in navGranularities are offered; each is labelled
                // through its index into the full label array.
                for (int i : SettingsManager.navGranularities) labels.add(getString(SettingsManager.Companion.getGranularityLabels()[i]));
                dialogs.showChoiceDialog(title, labels, -1, new MenuChoiceAction(this, o, done, 3));
                return;
            }
            case TOGGLE:
                // Mask 192 has bit 64 set, so chooseOption stores the chosen mode under "mode".
                chooseOption(done, this, o, R.string.mode_title, ActionRegistry.modeNames, ActionRegistry.modeLabelIds, null, 192);
                return;
            case A11Y:
                executor.execute(new AppListTask(this, new MenuChoiceAction(this, o, done, 8), 0));
                return;
            case APP:
                // pickPackage lists apps on the executor; JsonValueWriter receives the chosen
                // package.
                pickPackage(new JsonValueWriter(o, done, 3));
                return;
            case FMD_RULE:
                executor.execute(new DeferredTask(this, o, next, 1));
                return;
            case VOLUME:
                chooseValue(this, o, R.string.vol_stream, ActionRegistry.streamNames, ActionRegistry.streamLabelIds, "mode", new MenuChoiceAction(this, o, done, 6));
                return;
            case BRIGHT:
                chooseValue(this, o, title, ActionRegistry.brightnessNames, ActionRegistry.brightnessLabelIds, "mode", new MenuChoiceAction(this, o, done, 7));
                return;
            case RINGER:
                // Ringer, global and swipe choices need no further step, so done runs straight
                // after the choice.
                chooseValue(this, o, title, ActionRegistry.ringerNames, ActionRegistry.ringerLabelIds, "mode", done);
                return;
            case GLOBAL:
                chooseValue(this, o, title, ActionRegistry.globalNames, ActionRegistry.globalLabelIds, "mode", done);
                return;
            case SWIPE:
                chooseValue(this, o, title, ActionRegistry.directionNames, ActionRegistry.directionLabelIds, "mode", done);
                return;
            case INTERACT:
                DialogHelper.showInputDialog(dialogs, title, param, null, false, new JsonValueWriter(o, new MenuChoiceAction(o, done, this), 3));
                return;
            case SETTING:
                DialogHelper.showInputDialog(dialogs, title, param, null, false, new JsonValueWriter(o, new MenuChoiceAction(this, o, done, 1), 3));
                return;
            case NOTIF:
                DialogHelper.showInputDialog(dialogs, title, param, null, false, new JsonValueWriter(o, new MenuChoiceAction(this, o, done, 2), 3));
                return;
            case YT: {
                // "query|channel": the query is asked here, the channel by ConditionTextEditor.
                int bar = param.indexOf('|');
                String query = bar >= 0 ? param.substring(0, bar) : param;
                String channel = bar >= 0 ? param.substring(bar + 1) : "";
                DialogHelper.showInputDialog(dialogs, title, query, null, false, new ConditionTextEditor(this, channel, o, next));
                return;
            }
            case TEXT:
            case TTS:
            case SHELL:
            case INTENT:
            case NUMBER:
                // The fifth argument is true for NUMBER here and for MS below, the two numeric
                // categories; TEXT, TTS, SHELL and INTENT pass false.
                DialogHelper.showInputDialog(dialogs, title, param, null, ask == ActionCategory.NUMBER, new ConditionTextEditor(this, o, "param", done));
                return;
            case MS:
                // The field starts from the stored value, or from 300 when none is set.
                DialogHelper.showInputDialog(dialogs, title, String.valueOf(o.optInt("value", 300)), null, true, new JsonValueWriter(o, done, 4));
                return;
            default:
                // NONE and any category without a case finish at once with no dialog.
                done.invoke();
        }
    }

    public void editConstraint(ActionSpec spec, JSONObject o, Function0 done) {
        applySetting(spec, o, done);
    }

    private static void chooseValue(MainActivity a, JSONObject o, String title, String[] names, int[] labelRes, String key, Function0 next) {
        // labelRes and names are parallel: row which shows labelRes[which] and stores
        // names[which].
        a.dialogs.showChoiceDialog(title, a.strings(labelRes), -1, new ProfileEditAction(o, key, names, next));
    }

    /** A choice of labelRes; names[which] is stored in o under key, then next runs. */
    public static void chooseValue(MainActivity a, JSONObject o, int titleRes, String[] names, int[] labelRes, String key, Function0 next) {
        chooseValue(a, o, a.getString(titleRes), names, labelRes, key, next);
    }

    /** chooseValue with defaults: bit 64 of mask (or a null key) stores under "mode". */
    public static void chooseOption(Function0 next, MainActivity a, JSONObject o, int titleRes, String[] names, int[] labelRes, String key, int mask) {
        // For example, mask 192 has bit 64 set, so it stores under "mode" whatever key is passed.
        // Mask 0 with key "value" stores under "value".
        if (key == null || (mask & 64) != 0) key = "mode";
        chooseValue(a, o, titleRes, names, labelRes, key, next);
    }

    // ---- gesture storage and the gesture editor

    public static List<String> gestureIds() {
        // A fresh copy in group order, so callers may change it freely.
        return new ArrayList<>(gestureNames.keySet());
    }

    /** The stored action array of a gesture; never null. */
    public static JSONArray loadArray(String key) {
        try {
            // Before Core is ready, or when the stored text is not a JSON array, the result is an
            // empty array.
            if (Core.INSTANCE.getReady()) return new JSONArray(Core.gestureActions(key));
        } catch (Throwable e) {
        }
        return new JSONArray();
    }

    public void saveArray(String key, JSONArray actions) {
        // Stored in Core as JSON text; the service is then told to reload.
        Core.setGestureActions(key, actions.toString());
        reload();
    }

    public void saveConstraints(String key, JSONArray actions) {
        saveArray(key, actions);
    }

    /** One item per action, then "add action", then "reset". */
    public static void openGestureEditor(MainActivity a, String key) {
        JSONArray arr = loadArray(key);
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // A non-object entry gets an empty row, so dialog positions stay equal to array
            // indexes.
            items.add(o != null ? a.formatEntry(o) : "");
        }
        items.add(a.getString(R.string.gx_add_action));
        items.add(a.getString(R.string.gx_reset));
        // The listener receives the action count n: positions below n are actions, n is "add
        // action" and n + 1 is "reset".
        new AlertDialog.Builder(a).setTitle(a.gestureLabel(key))
                .setItems(items.toArray(new String[0]), new GestureOptionClickListener(arr.length(), a, key))
                .setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).show();
        a.notifyList();
    }

    // The list behind the gesture dialogs re-reads the stored actions.
    void notifyList() {
        // Column screens leave refreshCallback null, so this does nothing there.
        if (refreshCallback != null) ((Function0) refreshCallback).invoke();
    }

    public static void openGesture(MainActivity a, String key) {
        openGestureEditor(a, key);
    }

    /** The menu of action index of the gesture (ids as ConstraintActionListener numbers them). */
    public void refreshList(String key, int index) {
        JSONArray arr = loadArray(key);
        JSONObject o = arr.optJSONObject(index);
        // A missing or non-object entry, as after a delete, falls back to the gesture's action
        // list.
        if (o == null) {
            openGestureEditor(this, key);
            return;
        }
        // Remembered for setConstraintEnabled, which saves editActions and reopens this menu at
        // editIndex.
        editGesture = key;
        editActions = arr;
        editIndex = index;
        notifyList();
        // Items are optional, so idList maps each dialog position to a fixed id. For example, the
        // only action of a gesture, enabled, with no conditions and an unregistered type, gives
        // ids [0, 3, 6, 9], and tapping position 2 means 6, the delay.
        ArrayList<Integer> idList = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        JSONArray conds = o.optJSONArray("conds");
        addItem(idList, labels, 0, getString(R.string.gx_add_constraint));
        if (conds != null && conds.length() > 0) {
            addItem(idList, labels, 1, getString(R.string.am_conditions));
            addItem(idList, labels, 2, getString(R.string.am_logic));
        }
        if (o.optBoolean("disabled")) addItem(idList, labels, 4, getString(R.string.am_enable));
        else addItem(idList, labels, 3, getString(R.string.am_disable));
        if (ActionRegistry.findAction(o.optString("type")) != null) addItem(idList, labels, 5, getString(R.string.am_edit));
        addItem(idList, labels, 6, getString(R.string.am_delay));
        // Up is offered only after the first action, and down only before the last.
        if (index > 0) addItem(idList, labels, 7, getString(R.string.am_up));
        if (index < arr.length() - 1) addItem(idList, labels, 8, getString(R.string.am_down));
        addItem(idList, labels, 9, getString(R.string.gx_delete));
        // The listener maps the tapped position through idList and gets the same arr it edits and
        // saves.
        new AlertDialog.Builder(this).setTitle(formatEntry(o))
                .setItems(labels.toArray(new String[0]), new ConstraintActionListener(idList, this, o, key, index, arr))
                .setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).show();
    }

    private static void addItem(ArrayList<Integer> idList, ArrayList<String> labels, int id, String label) {
        idList.add(id);
        labels.add(label);
    }

    public void editItem(String key, int index) {
        refreshList(key, index);
    }

    /** The conditions of action index, each with its invert/delete menu. */
    public void editConditions(String key, int index) {
        JSONArray arr = loadArray(key);
        JSONObject rule = arr.optJSONObject(index);
        JSONArray conds = rule != null ? rule.optJSONArray("conds") : null;
        // With no conditions to list, the action menu opens instead.
        if (conds == null || conds.length() == 0) {
            refreshList(key, index);
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < conds.length(); i++) {
            JSONObject c = conds.optJSONObject(i);
            // A non-object entry gets an empty row, so positions stay equal to condition indexes.
            labels.add(c != null ? conditionLabel(c) : "");
        }
        dialogs.showChoiceDialog(getString(R.string.am_conditions), labels, -1, new ConditionItemMenu(conds, this, rule, key, arr, index));
    }

    public void removeConstraint(String key, int index) {
        editConditions(key, index);
    }

    /** Marks the action of the open menu "disabled" (or clears it), saves and reopens the menu. */
    public void setConstraintEnabled(JSONObject o, boolean enabled) {
        try {
            // Enabling removes the key, so an enabled action stores no "disabled" field at all.
            if (enabled) o.remove("disabled");
            else o.put("disabled", true);
        } catch (Throwable e) {
            throw rethrow(e);
        }
        // With no action menu open, only o changes and nothing is saved.
        if (editGesture == null || editActions == null) return;
        // This persists o only because refreshList took o and editActions from the same loaded
        // array.
        saveArray(editGesture, editActions);
        refreshList(editGesture, editIndex);
    }

    /** "OR" matches any condition; anything else all of them. */
    public static void setLogicOr(JSONObject o, boolean or) {
        try {
            // false stores "AND", which formatEntry treats the same as a missing value.
            o.put("logic", or ? "OR" : "AND");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static void updateGroup(JSONObject o, boolean or) {
        setLogicOr(o, or);
    }

    // ---- speech and sounds

    public static void applySpeech(MainActivity a) {
        ReaderService svc = ReaderService.instance;
        // The service reapplies its own settings. The activity's engine gets rate and pitch from
        // the stored percent values, so 150 becomes 1.5.
        if (svc != null) svc.getSpeech().applySettings();
        TextToSpeech t = a.tts;
        if (t != null) {
            t.setSpeechRate(Core.INSTANCE.int_("speech_rate", 100) / 100f);
            t.setPitch(Core.INSTANCE.int_("speech_pitch", 100) / 100f);
        }
    }

    /** The service restarts its engine; the activity's own one is rebuilt on the next render. */
    public static void applySpeechEngine(MainActivity a) {
        if (a.tts != null) a.tts.shutdown();
        a.tts = null;
        applySpeech(a);
    }

    public static void applySpeechSplit(MainActivity a) {
        applySpeech(a);
    }

    /** The running service reloads its earcons (volume, channel). */
    public static void applySoundVolume(MainActivity a) {
        ReaderService svc = ReaderService.instance;
        // Posted to the service's main thread; nothing happens when the service is not running.
        if (svc != null) svc.mainHandler.post(new ServiceActionTask(svc, 4));
    }

    public static void applySoundChannel(MainActivity a) {
        applySoundVolume(a);
    }

    public static void applyChannel(MainActivity a) {
        applySoundVolume(a);
    }

    /** Updates the row of sound i and lets the running service reload and play it. */
    public void updateSound(int i) {
        // An index out of range, or any screen other than sounds, leaves row null.
        LinearLayout row = i >= 0 && i < soundRows.length ? soundRows[i] : null;
        // The row's second child is taken as its subtitle; the instanceof check skips rows built
        // another way.
        if (row != null && row.getChildAt(1) instanceof TextView) ((TextView) row.getChildAt(1)).setText(soundSubtitle(i));
        ReaderService svc = ReaderService.instance;
        // Posted on the activity's handler, and only while a service instance exists.
        if (svc != null) handler.post(new SoundImportTask(svc, this, i));
    }

    public void updateSoundRow(int i) {
        updateSound(i);
    }

    public void onSoundFileSet(int i) {
        updateSound(i);
    }

    String soundSubtitle(int i) {
        String name = EarconPlayer.soundNames[i];
        // An empty source means the default sound and "silent" means none. "tone:N" names a
        // built-in sound, and anything else shows its stored file name, or the source itself when
        // no name is stored.
        String src = Core.INSTANCE.get("ec_src_" + name);
        String s;
        if (src.isEmpty()) s = getString(R.string.snd_src_default);
        else if (src.equals("silent")) s = getString(R.string.snd_src_silent);
        else if (src.startsWith("tone:")) {
            int t = 0;
            try {
                // An unparsable number reads as 0, and the index is clamped to 0..N-1, so
                // "tone:-3" gives sound 0 and a too-large N gives the last sound.
                t = Integer.parseInt(src.substring(5));
            } catch (NumberFormatException e) {
            }
            s = getString(R.string.snd_src_tone, getString(EarconPlayer.soundResIds[Math.max(0, Math.min(t, EarconPlayer.N - 1))]));
        } else {
            String file = Core.INSTANCE.get("ec_name_" + name);
            s = file.isEmpty() ? src : file;
        }
        // The volume percent defaults to 100 when unset.
        return s + ", " + getString(R.string.snd_volume, Core.INSTANCE.int_("ec_vol_" + name, 100));
    }

    // ---- screens

    String current() {
        // An empty stack gives "", which render shows as the root screen.
        return backStack.isEmpty() ? "" : backStack.get(backStack.size() - 1);
    }

    void render() {
        // Reset first, because only list() sets a new callback and only the sounds screen refills
        // soundRows.
        refreshCallback = null;
        Arrays.fill(soundRows, null);
        String name = current();
        // The name splits at its first colon only: "group:3" gives base "group" and arg "3", and
        // "prof:" plus a package keeps the whole dotted package as arg.
        String arg = name.indexOf(':') >= 0 ? name.substring(name.indexOf(':') + 1) : "";
        String base = name.indexOf(':') >= 0 ? name.substring(0, name.indexOf(':')) : name;
        View v;
        switch (base) {
            case "gestures":
                v = list(getString(R.string.scr_gestures), new MainMenuAction(6, this), new MainMenuAction(8, this));
                break;
            case "group": {
                // N is 1-based and must be 1 to 4; "group:3" gives g = 2, the tap gestures.
                int g = Integer.parseInt(arg) - 1;
                // One task serves as both the setup and the click handler of the list.
                ListSelectionTask t = new ListSelectionTask(this, new ArrayList<>(Arrays.asList(groupKeys[g])));
                v = list(getString(groupTitles[g]), t, t);
                break;
            }
            case "lang":
                v = list(getString(R.string.scr_lang), new GestureTask(2, this, Core.INSTANCE.get("app_locale")), new MainMenuAction(19, this));
                break;
            case "practice":
                v = practiceScreen();
                break;
            case "speech":
                v = speechScreen();
                break;
            case "sounds":
                v = soundsScreen();
                break;
            case "verbosity":
                v = verbosityScreen();
                break;
            case "rc":
                v = rcScreen();
                break;
            case "notif":
                v = notifScreen();
                break;
            case "notif_h":
                v = historyScreen();
                break;
            case "fmd":
                v = fmdScreen();
                break;
            case "profiles":
                v = profilesScreen();
                break;
            case "prof":
                v = profileScreen(arg);
                break;
            case "profg":
                v = profileGesturesScreen(arg);
                break;
            case "labels":
                v = labelsScreen();
                break;
            case "pron":
                v = pronScreen();
                break;
            case "dict":
                v = dictScreen();
                break;
            case "ocr":
                v = ocrScreen();
                break;
            case "shizuku":
                v = shizukuScreen();
                break;
            case "about":
                v = aboutScreen();
                break;
            case "adv":
                v = advScreen();
                break;
            default:
                v = rootScreen();
        }
        // Each render replaces the whole content view; nothing from the previous screen is kept.
        setContentView(v);
    }

    View list(String title, Function0 setup, Function1 onClick) {
        setTitle(title);
        // createList returns the view first and its adapter second.
        Pair p = dialogs.createList(setup, onClick);
        // notifyList runs this task over the adapter to update the list without a new render.
        refreshCallback = new NotifyAdapterTask((BaseAdapter) p.getSecond(), 0);
        return (View) p.getFirst();
    }

    View column(String title) {
        setTitle(title);
        Pair p = dialogs.createScrollColumn();
        column = (LinearLayout) p.getSecond();
        // The title also appears as the first entry inside the column.
        column.addView(dialogs.createTitle(title));
        return (View) p.getFirst();
    }

    LinearLayout row(String title, String subtitle, Function0 onClick) {
        LinearLayout r = dialogs.createRow(title, subtitle, onClick);
        column.addView(r);
        return r;
    }

    void toggle(int label, FlagToggle f, String key) {
        // The switch starts from the stored flag; FlagToggle handles later changes.
        column.addView(dialogs.createSwitch(getString(label), f, Core.INSTANCE.flag(key)));
    }

    View rootScreen() {
        View v = column(getString(R.string.app_name));
        row(getString(R.string.scr_gestures), null, new MainMenuAction(11, this));
        row(getString(R.string.scr_speech), null, new MainMenuAction(12, this));
        row(getString(R.string.scr_sounds), null, new MainMenuAction(13, this));
        row(getString(R.string.scr_verbosity), null, new MainMenuAction(14, this));
        row(getString(R.string.scr_fmd), null, new MainMenuAction(15, this));
        row(getString(R.string.scr_profiles), null, new MainMenuAction(16, this));
        row(getString(R.string.scr_labels), null, new MainMenuAction(17, this));
        row(getString(R.string.scr_adv), null, new MainMenuAction(18, this));
        row(getString(R.string.scr_about), null, new MainMenuAction(9, this));
        // The status reflects the service at render time; onRestart redraws it after a visit to
        // system settings.
        row(getString(R.string.row_a11y_settings), getString(ReaderService.instance != null ? R.string.row_service_on : R.string.row_service_off), new MainMenuAction(3, this));
        return v;
    }

    View practiceScreen() {
        View v = column(getString(R.string.practice_title));
        column.addView(dialogs.createSwitch(getString(R.string.practice_title), new MainMenuAction(21, this), Core.INSTANCE.flag("practice_mode")));
        // Defaults to 5 minutes when unset.
        int minutes = Core.INSTANCE.int_("practice_timeout_min", 5);
        row(getString(R.string.practice_timeout), getString(R.string.practice_timeout_n, minutes), new OptionMenuAction(minutes, 0, this));
        return v;
    }

    View speechScreen() {
        View v = column(getString(R.string.scr_speech));
        String engine = Core.INSTANCE.get("speech_engine");
        LinearLayout engineRow = row(getString(R.string.rd_engine), engineLabel(engine, engines), new ActionTask(this, engines, 6));
        // The engine is built only once per activity; later renders post a DeferredTask over the
        // existing engines list instead. An empty engine name uses the constructor that picks the
        // system default engine.
        if (tts == null) {
            tts = engine.isEmpty() ? new TextToSpeech(this, new TtsInitListener(engineRow, this, engines))
                    : new TextToSpeech(this, new TtsInitListener(engineRow, this, engines), engine);
        } else {
            handler.post(new DeferredTask(engineRow, this, engines));
        }
        // Rate runs from 50 to 400 and pitch from 50 to 200, in percent with 100 as normal,
        // matching applySpeech's division by 100.
        dialogs.addSlider(column, 50, 400, Core.INSTANCE.int_("speech_rate", 100), new SpeechSettingAction(0, this), new SpeechSettingAction(1, this));
        dialogs.addSlider(column, 50, 200, Core.INSTANCE.int_("speech_pitch", 100), new SpeechSettingAction(2, this), new SpeechSettingAction(3, this));
        // An unknown or unset value gives -1, which clamps to 0, auto.
        int sel = Math.max(0, Arrays.asList(SPEECH_LANGS).indexOf(Core.INSTANCE.get("speech_lang")));
        row(getString(R.string.rd_language), getString(SPEECH_LANG_LABELS[sel]), new LanguagePickerAction(this, SPEECH_LANG_LABELS, sel, SPEECH_LANGS, 1));
        AudioChannel channel = OverlayDialogs.channelByName(Core.INSTANCE.get("speech_channel"));
        row(getString(R.string.ch_title), getString(channel.labelRes), new ActionTask(this, channel, 5));
        // Only the stored value "0" turns splitting off; an unset value counts as on.
        column.addView(dialogs.createSwitch(getString(R.string.sw_speech_split), new MainMenuAction(29, this), !"0".equals(Core.INSTANCE.get("speech_split"))));
        row(getString(R.string.row_test_speech), null, new MainMenuAction(27, this));
        row(getString(R.string.row_tts_settings), null, new MainMenuAction(28, this));
        return v;
    }

    View soundsScreen() {
        View v = column(getString(R.string.scr_sounds));
        toggle(R.string.sw_sounds_on, FlagToggle.soundsOn, "sounds_on");
        toggle(R.string.sw_earcon_first, FlagToggle.earconFirst, "earcon_first");
        toggle(R.string.sw_vibrate, FlagToggle.vibrate, "vibrate");
        dialogs.addSlider(column, 0, 100, Core.INSTANCE.int_("sound_volume", 100), new MainMenuAction(24, this), new MainMenuAction(25, this));
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // Entry 0 is ch_same with the value "", followed by every channel under its name; labels
        // and values stay parallel.
        labels.add(getString(R.string.ch_same));
        values.add("");
        for (AudioChannel c : AudioChannel.values()) {
            labels.add(getString(c.labelRes));
            values.add(c.name());
        }
        String current = Core.INSTANCE.get("sound_channel");
        int idx = values.indexOf(current);
        // An unknown stored channel gives -1, which clamps to the first label.
        row(getString(R.string.ch_sound_title), labels.get(Math.max(0, idx)), new ProfileEditAction(this, labels, values, current));
        for (int i = 0; i < EarconPlayer.N; i++) {
            // The rows are kept so updateSound can rewrite their subtitles without a full render.
            soundRows[i] = row(getString(EarconPlayer.soundResIds[i]), soundSubtitle(i), new OptionMenuAction(i, this));
        }
        return v;
    }

    View verbosityScreen() {
        View v = column(getString(R.string.scr_verbosity));
        toggle(R.string.sw_hints, FlagToggle.hints, "hints");
        toggle(R.string.sw_list_position, FlagToggle.listPosition, "list_position");
        toggle(R.string.sw_announce_windows, FlagToggle.announceWindows, "announce_windows");
        toggle(R.string.sw_emoji_names, FlagToggle.emojiNames, "emoji_names");
        toggle(R.string.sw_read_scroll, FlagToggle.readScroll, "read_scroll");
        String[] echo = {"off", "chars", "words", "both"};
        int[] echoLabels = {R.string.ke_none, R.string.ke_chars, R.string.ke_words, R.string.ke_both};
        // Unknown key_echo values show as off.
        int sel = Math.max(0, Arrays.asList(echo).indexOf(Core.INSTANCE.get("key_echo")));
        row(getString(R.string.rd_kb_echo), getString(echoLabels[sel]), new LanguagePickerAction(this, echoLabels, sel, echo, 2));
        row(getString(R.string.scr_rc), null, new SpeechSettingAction(5, this));
        row(getString(R.string.scr_notif), null, new SpeechSettingAction(6, this));
        row(getString(R.string.scr_pron), null, new MainMenuAction(26, this));
        return v;
    }

    /** Reading units offered by the reading-control gestures; unchecked ones go to rc_disabled. */
    View rcScreen() {
        View v = column(getString(R.string.scr_rc));
        Set<Integer> disabled = new HashSet<>();
        // rc_disabled is a comma list of unit indexes: "1, 4" gives {1, 4}, while empty or
        // non-numeric parts are skipped.
        for (String s : Core.INSTANCE.get("rc_disabled").split(",")) {
            try {
                disabled.add(Integer.valueOf(s.trim()));
            } catch (NumberFormatException e) {
            }
        }
        int[] units = SettingsManager.Companion.getGranularityLabels();
        for (int i = 0; i < units.length; i++) {
            // A unit's switch is on when its index is not in the disabled set.
            column.addView(dialogs.createSwitch(getString(units[i]), new ListItemAction(disabled, i, 1), !disabled.contains(i)));
        }
        return v;
    }

    View notifScreen() {
        View v = column(getString(R.string.scr_notif));
        toggle(R.string.sw_notifications, FlagToggle.notifications, "notifications");
        toggle(R.string.sw_notif_locked, FlagToggle.notifLocked, "notif_locked");
        List<String> modes = settings.getModes();
        List<String> names = settings.notificationModes();
        // An unknown notif_read value shows as the first mode.
        int idx = Math.max(0, modes.indexOf(Core.INSTANCE.get("notif_read")));
        row(getString(R.string.nt_general), names.get(idx), new SoundMenuTask(settings, names, idx, 2));
        JSONObject apps = SettingsManager.Companion.loadAppSettings();
        ArrayList<String> pkgs = new ArrayList<>();
        for (java.util.Iterator<String> it = apps.keys(); it.hasNext(); ) pkgs.add(it.next());
        Collections.sort(pkgs, new ItemComparator(settings, 1));
        for (String pkg : pkgs) {
            // A per-app value not found in modes shows raw, and modes.size() is passed as its
            // index.
            int m = modes.indexOf(apps.optString(pkg));
            row(appLabel(pkg), m >= 0 ? names.get(m) : apps.optString(pkg), new SoundMenuTask(settings, pkg, m >= 0 ? m : modes.size(), 3));
        }
        row(getString(R.string.row_add_app), null, new SettingsTask(settings, 13));
        row(getString(R.string.nt_history), null, new SettingsTask(settings, 11));
        return v;
    }

    View historyScreen() {
        View v = column(getString(R.string.nt_history));
        JSONArray list;
        try {
            String s = Core.INSTANCE.call(Core.EV_NOTIF_LIST, 0L, 0, null);
            // A null or empty reply means no history; unparsable JSON also gives an empty list.
            list = new JSONArray(s == null || s.isEmpty() ? "[]" : s);
        } catch (Throwable e) {
            list = new JSONArray();
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.optJSONObject(i);
            if (n == null) continue;
            String title = n.optString("title");
            // A tap has the core read the entry by its id.
            row(n.optString("app") + ": " + (title.isEmpty() ? "" : title + " ") + n.optString("text"), null, new EditionLabel(1, n));
        }
        row(getString(R.string.row_clear_history), null, new SettingsTask(settings, 9));
        return v;
    }

    View fmdScreen() {
        View v = column(getString(R.string.scr_fmd));
        // One status labeler serves every app row.
        EditionLabel status = new EditionLabel(0, this);
        for (Object o : Interop.listInteropApps(this)) {
            InstalledApp app = (InstalledApp) o;
            row(appLabel(app.pkg), String.valueOf(status.invoke(app)), new ActionTask(this, app, 2));
        }
        return v;
    }

    View profilesScreen() {
        View v = column(getString(R.string.scr_profiles));
        ArrayList<String> pkgs = new ArrayList<>();
        // The core answers one package per line; before it is ready, only the add row shows.
        String s = Core.INSTANCE.getReady() ? Core.INSTANCE.call(Core.EV_PROFILE_LIST, 0L, 0, null) : null;
        if (s != null) {
            for (String line : s.split("\n")) if (!line.trim().isEmpty()) pkgs.add(line.trim());
        }
        Collections.sort(pkgs, new ItemComparator(settings, 1));
        for (String pkg : pkgs) row(appLabel(pkg), pkg, new ProfileActions(settings, pkg, 5));
        row(getString(R.string.row_add_profile), null, new SettingsTask(settings, 15));
        return v;
    }

    View profileScreen(String pkg) {
        View v = column(appLabel(pkg));
        List<String> notifNames = settings.notificationModes();
        column.addView(settings.buildSettingRow(pkg, "notif_read", getString(R.string.nt_read), settings.getModes(), notifNames));
        // "1" and "0" line up with the on and off labels that onOff returns, in that order.
        column.addView(settings.buildSettingRow(pkg, "sounds_on", getString(R.string.sw_sounds_on), Arrays.asList("1", "0"), onOff(R.string.sw_sounds_on)));
        column.addView(settings.buildSettingRow(pkg, "hints", getString(R.string.sw_hints), Arrays.asList("1", "0"), onOff(R.string.sw_hints)));
        column.addView(settings.buildSettingRow(pkg, "speech_lang", getString(R.string.rd_language), Arrays.asList(SPEECH_LANGS), strings(SPEECH_LANG_LABELS)));
        row(getString(R.string.scr_profile_gestures), null, new ProfileActions(settings, pkg, 2));
        row(getString(R.string.pf_delete), null, new ProfileActions(settings, pkg, 4));
        return v;
    }

    // "Sounds on" / "Sounds off" for the profile's switch rows.
    List<String> onOff(int label) {
        return Arrays.asList(getString(R.string.act_state_on, getString(label)), getString(R.string.act_state_off, getString(label)));
    }

    View profileGesturesScreen(String pkg) {
        View v = column(getString(R.string.scr_profile_gestures));
        JSONObject gestures = SettingsManager.Companion.loadProfile(pkg).optJSONObject("gestures");
        for (String key : gestureIds()) {
            // A gesture absent from the profile shows pf_general, and an empty array shows
            // pf_g_nothing. Otherwise the text fmt returns for each index is joined with sep_list.
            JSONArray arr = gestures != null ? gestures.optJSONArray(key) : null;
            String sub;
            if (arr == null) sub = getString(R.string.pf_general);
            else if (arr.length() == 0) sub = getString(R.string.pf_g_nothing);
            else {
                ActionTask fmt = new ActionTask(settings, arr, 8);
                ArrayList<String> parts = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) parts.add((String) fmt.invoke(i));
                sub = String.join(getString(R.string.sep_list), parts);
            }
            row(gestureLabel(key), sub, new GestureMenuAction(settings, key, pkg));
        }
        return v;
    }

    View labelsScreen() {
        View v = column(getString(R.string.scr_labels));
        JSONArray labels = SettingsManager.Companion.loadLabels();
        for (int i = 0; i < labels.length(); i++) {
            JSONObject l = labels.optJSONObject(i);
            // Non-object entries are skipped, but i stays the array index passed to LabelActions.
            if (l != null) row(l.optString("label"), l.optString("key"), new LabelActions(settings, l, i, 1));
        }
        row(getString(R.string.row_export), null, new SettingsTask(settings, 6));
        row(getString(R.string.row_import), null, new SettingsTask(settings, 8));
        return v;
    }

    View pronScreen() {
        View v = column(getString(R.string.scr_pron));
        String[] punct = {"none", "some", "most", "all"};
        int[] punctLabels = {R.string.punct_none, R.string.punct_some, R.string.punct_most, R.string.punct_all};
        // Unlike the other pickers, an unknown value is not clamped here: the row gets no subtitle
        // and -1 is passed to ChoiceOpener.
        int p = Arrays.asList(punct).indexOf(Core.INSTANCE.get("punctuation"));
        row(getString(R.string.pr_punct), p >= 0 ? getString(punctLabels[p]) : null, new ChoiceOpener(settings, punctLabels, p, punct, 0));
        String[] nums = {"auto", "digits", "words"};
        int[] numLabels = {R.string.num_auto, R.string.num_digits, R.string.num_whole};
        int n = Arrays.asList(nums).indexOf(Core.INSTANCE.get("numbers"));
        row(getString(R.string.pr_numbers), n >= 0 ? getString(numLabels[n]) : null, new ChoiceOpener(settings, numLabels, n, nums, 1));
        row(getString(R.string.scr_dict), null, new SettingsTask(settings, 16));
        row(getString(R.string.pr_test), null, new SettingsTask(settings, 17));
        return v;
    }

    View dictScreen() {
        View v = column(getString(R.string.scr_dict));
        JSONArray entries = SettingsManager.Companion.loadEntries();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            if (e != null) row(settings.formatEntry(e), null, new LabelActions(settings, e, i, 0));
        }
        row(getString(R.string.row_add_entry), null, new SettingsTask(settings, 0));
        row(getString(R.string.row_export), null, new SettingsTask(settings, 2));
        row(getString(R.string.row_import), null, new SettingsTask(settings, 4));
        return v;
    }

    View ocrScreen() {
        View v = column(getString(R.string.ocr_title));
        String[] langs = {"ara+eng", "eng", "ara"};
        int[] langLabels = {R.string.ocr_l_ara_eng, R.string.ocr_l_eng, R.string.ocr_l_ara};
        // Unknown or unset values show the first entry, ara+eng.
        int sel = Math.max(0, Arrays.asList(langs).indexOf(Core.INSTANCE.get("ocr_lang")));
        row(getString(R.string.ocr_lang), getString(langLabels[sel]), new LanguagePickerAction(this, langLabels, sel, langs, 0));
        toggle(R.string.sw_auto_ocr, FlagToggle.autoOcr, "auto_ocr");
        toggle(R.string.sw_ocr_upscale, FlagToggle.ocrUpscale, "ocr_upscale");
        toggle(R.string.sw_ocr_contrast, FlagToggle.ocrContrast, "ocr_contrast");
        row(getString(R.string.row_ocr_now), null, new MainMenuAction(20, this));
        return v;
    }

    View shizukuScreen() {
        View v = column(getString(R.string.scr_shizuku));
        // null means Shizuku is ready; any other value is a string resource describing the status.
        Integer status = ShizukuBridge.checkAvailability(this);
        column.addView(dialogs.createCaption(getString(status != null ? status : R.string.shz_ready)));
        row(getString(R.string.row_shz_permission), null, new MainMenuAction(22, this));
        row(getString(R.string.row_shz_open), null, new MainMenuAction(23, this));
        return v;
    }

    View aboutScreen() {
        View v = column(getString(R.string.scr_about));
        String version = "";
        try {
            // Any lookup failure leaves the version empty, and a null versionName also shows as
            // empty.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable e) {
        }
        column.addView(dialogs.createCaption(getString(R.string.app_name) + " " + (version == null ? "" : version)));
        row(getString(R.string.a_stall_share), null, new MainMenuAction(4, this));
        row(getString(R.string.row_stall_clear), null, new MainMenuAction(5, this));
        return v;
    }

    View advScreen() {
        View v = column(getString(R.string.scr_adv));
        row(getString(R.string.scr_lang), null, new MainMenuAction(0, this));
        row(getString(R.string.ocr_title), null, new MainMenuAction(1, this));
        row(getString(R.string.scr_shizuku), null, new MainMenuAction(2, this));
        toggle(R.string.sw_allow_external, FlagToggle.allowExternal, "allow_external");
        toggle(R.string.sw_confine_popups, FlagToggle.confinePopups, "confine_popups");
        row(getString(R.string.row_a11y_settings), null, new MainMenuAction(10, this));
        return v;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged.
        // The RuntimeException return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
