/*
 * Implements the main settings screen's menu callbacks as one Kotlin lambda object, and the page
 * number picks the behaviour. The no-argument invoke handles taps. It opens named screens through
 * the activity, launches system settings, shares or clears the diagnostics log, and builds the
 * navigation summary rows. It also resets gestures, starts OCR, asks for Shizuku permission and
 * plays a test phrase. The one-argument invoke handles values chosen in dialogs: group rows,
 * locale, practice mode, the sound volume label and value, and the speech split flag. Page 8
 * builds a page-7 instance as a confirm action, so the gesture reset runs only after its dialog is
 * accepted.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.bralavan.screenreader.App;
import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.BackgroundTask;
import com.bralavan.screenreader.shizuku.ShizukuBridge;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.Diagnostics;
import app.screenreader.util.AppUtils;
import kotlin.Pair;
import kotlin.Unit;
import rikka.shizuku.Shizuku;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.ranges.IntProgressionIterator;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Lambda is given arity 1, yet the class implements both Function0 and Function1, so one instance
 * can be passed where either callback type is expected; which invoke is meaningful depends on
 * page.
 */
public final class MainMenuAction extends Lambda implements Function0, Function1 {

    /**
     * The activity that every branch reads strings from, opens screens in and shows toasts or
     * dialogs on.
     */
    public final MainActivity activity;
    // Selects which menu action this instance performs.
    public final int page;

    public MainMenuAction(int page, MainActivity activity) {
        super(1);
        this.page = page;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        try {
            switch (this.page) {
                case 0:
                    this.activity.openScreen("lang");
                    return Unit.INSTANCE;
                case 1:
                    this.activity.openScreen("ocr");
                    return Unit.INSTANCE;
                case 2:
                    this.activity.openScreen("shizuku");
                    return Unit.INSTANCE;
                case 3: {
                    MainActivity activity = this.activity;
                    int[] ids = MainActivity.groupTitles;
                    Context ctx = activity;
                    // getClass() only forces a NullPointerException when the activity is null,
                    // before startActivity is reached.
                    ctx.getClass();
                    try {
                        // Any failure to start accessibility settings, for example no activity
                        // handling the action, is swallowed, so the tap then does nothing.
                        ctx.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                    } catch (Throwable e) {
                    }
                    return Unit.INSTANCE;
                }
                case 4: {
                    File f = Diagnostics.logFile;
                    MainActivity activity = this.activity;
                    // When shareLog returns false, a short toast with the stall_empty text is
                    // shown instead.
                    if (!Diagnostics.shareLog(activity, Diagnostics.buildDeviceInfo(activity))) {
                        Object[] args = new Object[0];
                        int[] ids = MainActivity.groupTitles;
                        String msg = activity.str(R.string.stall_empty, args);
                        Toast.makeText(activity, msg, 0).show();
                    }
                    return Unit.INSTANCE;
                }
                case 5: {
                    Handler h = (Handler) Diagnostics.logHandler.getValue();
                    BackgroundTask task = new BackgroundTask(2);
                    // The clearing task is posted to the diagnostics log handler rather than run
                    // here, so the confirmation toast can appear before the task has run.
                    h.post(task);
                    Object[] args = new Object[0];
                    int[] ids = MainActivity.groupTitles;
                    String msg = this.activity.str(R.string.stall_cleared, args);
                    Toast.makeText(this.activity, msg, 0).show();
                    return Unit.INSTANCE;
                }
                case 6: {
                    // When Core is not ready, a zeroed array of ten is used, so every row shows 0
                    // and 0.
                    int[] counts = Core.INSTANCE.getReady() ? Core.assignedCounts() : new int[10];
                    IntRange range = AppUtils.until(0, 4);
                    MainActivity activity = this.activity;
                    // Builds one (group title, count text) pair for each index in the range,
                    // taking the title from groupTitles at that index.
                    ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                    Iterator it = range.iterator();
                    while (((IntProgressionIterator) it).hasNext()) {
                        int i = ((IntProgressionIterator) it).nextInt();
                        String name = activity.str(MainActivity.groupTitles[i]);
                        int gestIdx = i;
                        // An index outside counts leaves the value at 0 instead of throwing. For
                        // example, with ten entries, row 3 reads counts[3] and counts[8].
                        int outOfBounds = 0;
                        int customCount = outOfBounds;
                        if (gestIdx >= 0) {
                            Intrinsics.checkNotNullParameter(counts, "<this>");
                            if (gestIdx <= counts.length - 1) customCount = counts[gestIdx];
                        }
                        // Group counts follow the custom counts, five entries further on.
                        int groupIdx = gestIdx + 5;
                        int groupCount = outOfBounds;
                        if (groupIdx >= 0) {
                            Intrinsics.checkNotNullParameter(counts, "<this>");
                            if (groupIdx <= counts.length - 1) groupCount = counts[groupIdx];
                        }
                        // nav_g_count is formatted with the custom count first and the group count
                        // second.
                        String countStr = activity.str(R.string.nav_g_count, new Object[]{customCount, groupCount});
                        Pair entry = new Pair(name, countStr);
                        items.add(entry);
                    }
                    int sdkInt = Build.VERSION.SDK_INT;
                    // The own-gestures row is added only on API 34 and above; page 8 uses the same
                    // check to shift row indices.
                    boolean useOwnGestures = sdkInt >= 34;
                    List extra;
                    if (useOwnGestures) {
                        String ownTitle = this.activity.str(R.string.own_g_title, new Object[0]);
                        // The repeated SDK check makes own_gestures read as off below API 34,
                        // whatever the flag holds.
                        String ownState = this.activity.str((sdkInt >= 34 && Core.INSTANCE.flag("own_gestures")) ? R.string.own_g_on : R.string.own_g_off);
                        long[] durations = ReaderService.pressDurations;
                        ReaderService service = ReaderService.instance;
                        String engineLine;
                        // The engine status line is appended only while a reader service instance
                        // exists; otherwise the on/off text stands alone.
                        if (service != null) {
                            String engineState = service.describeStatus();
                            engineLine = "\n" + this.activity.str(R.string.eng_status_title) + ": " + engineState;
                        } else {
                            engineLine = "";
                        }
                        extra = AppUtils.listOf(new Pair(ownTitle, ownState.concat(engineLine)));
                    } else {
                        extra = EmptyList.INSTANCE;
                    }
                    String practiceMsg = this.activity.str(R.string.practice_title, new Object[0]);
                    String status = this.activity.str(Core.INSTANCE.flag("practice_mode") ? R.string.practice_on : R.string.practice_off);
                    Pair practiceEntry = new Pair(practiceMsg, status);
                    List practiceList = AppUtils.listOf(practiceEntry);
                    // Final order: the four group rows, the optional own-gestures row, the
                    // practice row, then the reset row with a null second value. Page 8 decodes
                    // tapped row indices by this order.
                    List combined = CollectionsKt.plus(items, extra);
                    combined = CollectionsKt.plus(combined, practiceList);
                    String resetMsg = this.activity.str(R.string.nav_reset_all);
                    Pair resetEntry = new Pair(resetMsg, (String) null);
                    List resetList = AppUtils.listOf(resetEntry);
                    combined = CollectionsKt.plus(combined, resetList);
                    return combined;
                }
                case 7: {
                    MainActivity activity = this.activity;
                    // Resets each gesture id, then calls reload and refresh on the activity before
                    // the toast confirms.
                    Iterator items = MainActivity.gestureIds().iterator();
                    while (items.hasNext()) {
                        String dir = (String) items.next();
                        Core.resetGesture(dir);
                    }
                    activity.reload();
                    activity.refresh();
                    String doneMsg = activity.str(R.string.nav_reset_all_done);
                    Toast.makeText(activity, doneMsg, 0).show();
                    return Unit.INSTANCE;
                }
                case 9:
                    this.activity.openScreen("about");
                    return Unit.INSTANCE;
                case 10: {
                    MainActivity activity = this.activity;
                    int[] ids = MainActivity.groupTitles;
                    Context ctx = activity;
                    ctx.getClass();
                    try {
                        ctx.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                    } catch (Throwable e) {
                    }
                    return Unit.INSTANCE;
                }
                case 11:
                    this.activity.openScreen("gestures");
                    return Unit.INSTANCE;
                case 12:
                    this.activity.openScreen("speech");
                    return Unit.INSTANCE;
                case 13:
                    this.activity.openScreen("sounds");
                    return Unit.INSTANCE;
                case 14:
                    this.activity.openScreen("verbosity");
                    return Unit.INSTANCE;
                case 15:
                    this.activity.openScreen("fmd");
                    return Unit.INSTANCE;
                case 16:
                    this.activity.openScreen("profiles");
                    return Unit.INSTANCE;
                case 17:
                    this.activity.openScreen("labels");
                    return Unit.INSTANCE;
                case 18:
                    this.activity.openScreen("adv");
                    return Unit.INSTANCE;
                case 20: {
                    // Without a service instance, no OCR command is sent and a message dialog is
                    // shown. Otherwise a READER_OCR_SCREEN JSON command goes to Core.run with
                    // false.
                    if (ReaderService.instance == null) {
                        DialogHelper u = this.activity.dialogs();
                        String title = this.activity.str(R.string.ocr_title);
                        String msg = this.activity.str(R.string.rd_err_service_off);
                        u.showMessage(title, msg);
                    } else {
                        // JSONObject.put can throw the checked JSONException, which the outer
                        // catch passes to rethrow.
                        String json = new JSONObject().put("type", "READER_OCR_SCREEN").toString();
                        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                        Core.run(json, false);
                    }
                    return Unit.INSTANCE;
                }
                case 22: {
                    Handler h = ShizukuBridge.mainHandler;
                    boolean running;
                    try {
                        IBinder b = Shizuku.getBinder();
                        // The Shizuku service counts as running only when its binder exists and
                        // answers a ping; any exception counts as not running.
                        running = b != null && b.pingBinder();
                    } catch (Throwable e) {
                        running = false;
                    }
                    // True when permission is already held or a request has been sent.
                    boolean requested;
                    try {
                        // A stopped service, a pre-v11 server and any exception below all end with
                        // requested false.
                        if (!running || Shizuku.isPreV11()) {
                            requested = false;
                        } else if (ShizukuBridge.hasPermission()) {
                            requested = true;
                        } else {
                            boolean skip;
                            // The library caches the answer (and skips asking once permission is
                            // granted), so later taps do not ask the service again.
                            skip = Shizuku.shouldShowRequestPermissionRationale();
                            if (skip) {
                                requested = false;
                            } else {
                                // The request is sent with code 4242, and requested becomes true
                                // even though the answer arrives later.
                                Shizuku.requestPermission(4242);
                                requested = true;
                            }
                        }
                    } catch (Throwable e) {
                        requested = false;
                    }
                    MainActivity activity = this.activity;
                    if (!requested) {
                        Handler mh = ShizukuBridge.mainHandler;
                        // Only when nothing was requested is a toast shown: checkAvailability's
                        // message, or shz_ready when it returns null.
                        Integer availResId = ShizukuBridge.checkAvailability(activity);
                        int msgRes = availResId != null ? availResId.intValue() : R.string.shz_ready;
                        Object[] args = new Object[0];
                        int[] ids = MainActivity.groupTitles;
                        String loadingMsg = activity.str(msgRes, args);
                        Toast.makeText(activity, loadingMsg, 0).show();
                    }
                    // In every branch, a kind-1 RefreshRunnable is posted on the activity handler
                    // after 1500 ms.
                    Handler ch = activity.handler;
                    Runnable refresh = new RefreshRunnable(1, activity);
                    ch.postDelayed(refresh, 1500L);
                    return Unit.INSTANCE;
                }
                case 23: {
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launch entry; that case shows the shz_not_installed notice.
                    Intent intent = this.activity.getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
                    Unit handled = null;
                    if (intent != null) {
                        this.activity.startActivity(intent);
                        handled = Unit.INSTANCE;
                    }
                    if (handled == null) {
                        this.activity.showNotice(this.activity.str(R.string.shz_not_installed));
                    }
                    return Unit.INSTANCE;
                }
                case 27: {
                    // With the service running, the test phrase goes through Core.speak. Otherwise
                    // the activity's own TextToSpeech speaks it with queue mode 0 (flush) and
                    // utterance id "t", and nothing happens when tts is null.
                    if (ReaderService.instance != null) {
                        String phrase = this.activity.str(R.string.rd_test_phrase, new Object[0]);
                        Core.speak(phrase, false, false);
                    } else {
                        TextToSpeech tts = this.activity.tts;
                        if (tts != null) {
                            tts.speak(this.activity.str(R.string.rd_test_phrase), 0, null, "t");
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 28:
                    try {
                        // Opens the system TTS settings; any failure to start them is ignored.
                        this.activity.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                    } catch (Throwable e) {
                    }
                    return Unit.INSTANCE;
                default:
                    this.activity.openScreen("pron");
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw only satisfies the compiler, and the original
            // exception escapes unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public Object invoke(Object obj) {
        try {
            switch (this.page) {
                case 8: {
                    int i = ((Number) obj).intValue();
                    MainActivity grp = this.activity;
                    // Rows 0 to 3 open group screens numbered from 1; for example, row 2 opens
                    // "group:3". Later rows follow the order that page 6 builds.
                    if (i < 4) {
                        grp.openScreen("group:" + (i + 1));
                    } else {
                        int idx = i - 4;
                        int sdkInt = Build.VERSION.SDK_INT;
                        boolean showOwnGest = sdkInt >= 34;
                        // On API 34 and above, row 4 is the own-gestures row. A confirm dialog
                        // offers to turn it off or on, depending on the current flag, and
                        // OwnGesturesTask runs on confirm.
                        if (showOwnGest && idx == 0) {
                            int[] ids = MainActivity.groupTitles;
                            boolean enabled = sdkInt >= 34 && Core.INSTANCE.flag("own_gestures");
                            DialogHelper dialog = grp.dialogs();
                            String title = grp.str(R.string.own_g_title);
                            String msg = grp.str(R.string.own_g_msg);
                            String toggle = grp.str(enabled ? R.string.own_g_turn_off : R.string.own_g_turn_on);
                            OwnGesturesTask task = new OwnGesturesTask(enabled, grp);
                            dialog.showConfirmDialog(title, msg, toggle, task);
                        } else {
                            // adjusted drops the own-gestures row, so practice is always adjusted
                            // 0 and any other value means reset. For example, on API 34 row 5
                            // gives idx 1 and adjusted 0 (practice); on API 33 row 4 gives
                            // adjusted 0 directly.
                            int adjusted = idx;
                            if (showOwnGest) adjusted -= 1;
                            if (adjusted == 0) {
                                grp.openScreen("practice");
                            } else {
                                DialogHelper dialog = grp.dialogs();
                                String title = grp.str(R.string.nav_reset_all);
                                String msg = grp.str(R.string.rd_reset_confirm);
                                String confirm = grp.str(R.string.rd_reset_do);
                                // The reset itself is the page-7 action, which runs only when the
                                // dialog is confirmed.
                                MainMenuAction action = new MainMenuAction(7, grp);
                                dialog.showConfirmDialog(title, msg, confirm, action);
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 19: {
                    int i = ((Number) obj).intValue();
                    // Stores the locale code at the chosen index; an index outside localeCodes
                    // throws.
                    Core.INSTANCE.set("app_locale", MainActivity.localeCodes[i]);
                    ReaderService service = ReaderService.instance;
                    if (service != null) {
                        int zero = App.ZERO;
                        // A running service reloads its string resources through a context wrapped
                        // with the new locale.
                        AppUtils.loadStringResources(AppUtils.wrapWithLocale(service));
                    }
                    ArrayList backStack = this.activity.backStack;
                    // Drops the last back-stack entry before recreate, which needs a non-empty
                    // back stack; remove(-1) on an empty list throws.
                    backStack.remove(backStack.size() - 1);
                    this.activity.recreate();
                    return Unit.INSTANCE;
                }
                case 21: {
                    boolean enable = ((Boolean) obj).booleanValue();
                    Core core = Core.INSTANCE;
                    // PRACTICE_TOGGLE is sent only when the chosen state differs from the stored
                    // flag, so choosing the current state sends nothing.
                    if (enable != core.flag("practice_mode")) {
                        String json = new JSONObject().put("type", "PRACTICE_TOGGLE").toString();
                        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                        Core.run(json, false);
                    }
                    // With no service instance, the flag is written here directly.
                    if (ReaderService.instance == null) {
                        core.setFlag("practice_mode", enable);
                    }
                    Handler ch = this.activity.handler;
                    Runnable refresh = new RefreshRunnable(0, this.activity);
                    // A kind-0 RefreshRunnable is posted after 200 ms.
                    ch.postDelayed(refresh, 200L);
                    return Unit.INSTANCE;
                }
                case 24: {
                    int i = ((Number) obj).intValue();
                    // Returns the label text, not Unit, for the given volume.
                    Object[] args = {Integer.valueOf(i)};
                    int[] ids = MainActivity.groupTitles;
                    return this.activity.str(R.string.rd_sound_volume, args);
                }
                case 25: {
                    int i = ((Number) obj).intValue();
                    // The volume is stored as a decimal string (70 becomes "70"), then applied
                    // through applySoundVolume.
                    Core.INSTANCE.set("sound_volume", String.valueOf(i));
                    MainActivity.applySoundVolume(this.activity);
                    return Unit.INSTANCE;
                }
                default: {
                    // Default branch: stores the speech_split flag and applies it through
                    // applySpeechSplit.
                    boolean on = ((Boolean) obj).booleanValue();
                    Core.INSTANCE.setFlag("speech_split", on);
                    MainActivity.applySpeechSplit(this.activity);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so any Throwable is thrown as it is,
        // while callers see a method that needs no throws clause.
        throw (T) thrown;
    }
}
