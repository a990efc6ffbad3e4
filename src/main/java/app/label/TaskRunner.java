/*
 * Bundles several small, unrelated Runnable bodies chosen by kind, each reading its inputs from
 * the untyped first and second fields. Kinds 0 and 1 are timeouts for companion broadcasts that
 * report -2 or 3 unless the answered flag is already set. Kind 2 forwards a process's output into
 * a builder, and kind 3 dispatches a swipe through a device action runner's service. Kinds 4 and 5
 * act on the reader service, tracking the last text seen and copying text to the clipboard.
 * Callers must pass the types each kind casts to, or run() throws ClassCastException.
 */
package app.label;

import android.accessibilityservice.GestureDescription;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ServiceConnection;
import android.graphics.Path;
import android.os.IBinder;
import android.provider.Settings;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.ShellService;

import app.actions.DeviceActionRunner;
import app.actions.Diagnostics;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.HashSet;

public final class TaskRunner implements Runnable {
    /** Selects which of the bundled tasks {@link #run()} performs. */
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunner(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String inputMethod = null;
        int kind = this.kind;
        Object first = this.first;
        Object second = this.second;
        switch (kind) {
            case 0:
                // Timeout for a two-argument done callback: it reports -2 with no data, which
                // matches how InteropReceiver kind 1 reports a broadcast that nobody answered.
                BooleanRef answered = (BooleanRef) first;
                Intrinsics.checkNotNullParameter(answered, "$answered");
                Function2 function2 = (Function2) second;
                Intrinsics.checkNotNullParameter(function2, "$done");
                if (!answered.element) {
                    answered.element = true;
                    function2.invoke(-2, null);
                    break;
                }
                break;
            case 1:
                // Timeout for a one-argument done callback: it reports code 3, and setting the
                // flag makes any later reply or error path a no-op.
                BooleanRef answered2 = (BooleanRef) first;
                Intrinsics.checkNotNullParameter(answered2, "$answered");
                Function1 function1 = (Function1) second;
                Intrinsics.checkNotNullParameter(function1, "$done");
                if (!answered2.element) {
                    answered2.element = true;
                    function1.invoke(3);
                    break;
                }
                break;
            case 2:
                // ShellService does the reading; this kind only carries the process and the target
                // builder to it.
                ShellService.readOutput((Process) first, (StringBuilder) second);
                break;
            case 3:
                DeviceActionRunner runner = (DeviceActionRunner) first;
                Intrinsics.checkNotNullParameter(runner, "this$0");
                Path p = (Path) second;
                Intrinsics.checkNotNullParameter(p, "$p");
                try {
                    // Builds a single stroke along the path that starts at 0 ms and lasts 300 ms,
                    // with no result callback. Any failure to dispatch is swallowed.
                    runner.service.dispatchGesture(new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(p, 0L, 300L)).build(), null, null);
                    break;
                } catch (Throwable ignored) {
                    break;
                }
            case 4:
                CharSequence pkg = (CharSequence) first;
                ReaderService service = (ReaderService) second;
                long[] pressDurations = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(service, "this$0");
                // Null text, or text equal to the text already in lastText, is not processed
                // again, so repeated events cause no repeated state updates.
                if (pkg != null && !pkg.equals(service.lastText)) {
                    try {
                        // The setting's value is compared only by its package part, before the '/'.
                        inputMethod = Settings.Secure.getString(service.getContentResolver(), "default_input_method");
                    } catch (Throwable ignored) {
                    }
                    // Skip text that only names the current keyboard
                    if (inputMethod != null ? !StringsKt.substringBefore(inputMethod, '/', inputMethod).equals(pkg.toString()) : true) {
                        // For a setting of a.b/.Ime and text "a.b", the package parts match and
                        // this update is skipped. A null or unreadable setting does not skip the
                        // update.
                        service.lastText = pkg;
                        File file = Diagnostics.logFile;
                        Diagnostics.lastMessage = pkg;
                        // The text is recorded on the service and in Diagnostics first, and only
                        // then pushed to Core.
                        Core.setState(8, 0, pkg.toString());
                    }
                }
                // Runs whether or not the text was accepted, including when it is null.
                service.getDevice().refreshState();
                break;
            case 5:
                String text = (String) second;
                long[] durations = ReaderService.pressDurations;
                ReaderService reader = (ReaderService) first;
                Intrinsics.checkNotNullParameter(reader, "this$0");
                try {
                    // Clipboard failures are ignored, so the copy can fail without any sign.
                    reader.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("fsr", text));
                    break;
                } catch (Throwable ignored) {
                    break;
                }
            default:
                // Default kind: nothing. Handing the binder to the user-service connections is
                // done by the Shizuku library itself.
                break;
        }
    }
}
