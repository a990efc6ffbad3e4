/*
 * Builds the reader's own system-level UI: a banner overlay at the top of the screen with one
 * button, a single-line text input dialog, and a list picker. It also provides a bit-mixing hash
 * and a name-to-channel lookup. The three static overlay fields are shared state for showOverlay,
 * so at most one banner is tracked at a time. The overlay and both dialogs use window type 2032,
 * the accessibility overlay type. Show failures are swallowed, so callers get no signal when
 * nothing appears.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import kotlin.enums.EnumEntries;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class OverlayDialogs {
    /**
     * overlayLayout, overlayText and overlayWindowManager are set together only after addView
     * succeeds. They are cleared together when a banner is replaced.
     */
    public static LinearLayout overlayLayout;
    public static TextView overlayText;
    public static WindowManager overlayWindowManager;

    /** Mixes the bits of a 64-bit value into a non-negative int hash. */
    public static final int mixHash(long value) {
        // Multiplies by an odd constant and then folds the high bits down with a 29-bit xor-shift.
        // The 0x7fffffff mask clears the sign bit, so the result is always between 0 and
        // Integer.MAX_VALUE; an input of 0 gives 0.
        long mixed = value * -7046029254386353131L;
        return (int) (mixed ^ mixed >>> 29) & 0x7fffffff;
    }

    /** Shows a top overlay with a message and one button, replacing any overlay already shown. */
    public static void showOverlay(final Context context, String str, String str2, final Function0 actionCallback) {
        Intrinsics.checkNotNullParameter(context, "c");
        // Detaches the previous banner first so two are never stacked. A removeView failure is
        // ignored because the fields are reset either way.
        if (overlayLayout != null) {
            try {
                WindowManager windowManager = overlayWindowManager;
                if (windowManager != null) {
                    windowManager.removeView(overlayLayout);
                }
            } catch (Throwable unused) {
            }
            overlayLayout = null;
            overlayText = null;
            overlayWindowManager = null;
        }
        // Sizes are in dp scaled by density. With density 2.0 this gives 24px side padding, 20px
        // top and bottom padding, and a 48px offset from the top.
        float f = context.getResources().getDisplayMetrics().density;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        int i = (int) (12 * f);
        int i2 = (int) (10 * f);
        linearLayout.setPadding(i, i2, i, i2);
        linearLayout.setBackgroundColor(-870702210);
        linearLayout.setImportantForAccessibility(1);
        // setAccessibilityPaneTitle exists only from API 28, so older devices get the banner
        // without a pane title.
        if (Build.VERSION.SDK_INT >= 28) {
            linearLayout.setAccessibilityPaneTitle(str);
        }
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextColor(-1);
        textView.setTextSize(2, 16.0f);
        textView.setContentDescription(str);
        Button button = new Button(context);
        button.setText(str2);
        button.setContentDescription(str2);
        // The tap is handed to actionCallback through the click listener, with kind 0.
        button.setOnClickListener(new ViewClickListener(actionCallback, 0));
        linearLayout.addView(textView);
        linearLayout.addView(button);
        // Width MATCH_PARENT, height WRAP_CONTENT, type 2032 and a translucent pixel format (-3).
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-1, -2, 2032, 40, -3);
        // Gravity 48 is Gravity.TOP, so y is measured down from the top edge.
        layoutParams.gravity = 48;
        layoutParams.y = (int) (24 * f);
        // Replaces the constructor's flags, leaving only FLAG_NOT_FOCUSABLE (8), so the banner
        // does not take key focus.
        layoutParams.flags = 8;
        try {
            // The fields are assigned only after addView returns. If it throws, the layout and
            // text fields are nulled and the new views are dropped.
            WindowManager windowManager2 = (WindowManager) context.getSystemService(WindowManager.class);
            windowManager2.addView(linearLayout, layoutParams);
            overlayWindowManager = windowManager2;
            overlayLayout = linearLayout;
            overlayText = textView;
        } catch (Throwable unused2) {
            overlayLayout = null;
            overlayText = null;
        }
    }

    /**
     * str is both the title and the hint; str2 is the starting text and must be non-null because
     * its length places the cursor at the end. OK hands the editor and valueCallback to
     * TextInputClickListener, and Cancel has no listener.
     */
    public static void showInputDialog(Context context, String str, String str2, Function1 valueCallback) {
        Intrinsics.checkNotNullParameter(context, "c");
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        EditText editText = new EditText(contextThemeWrapper);
        editText.setText(str2);
        editText.setSelection(str2.length());
        editText.setHint(str);
        editText.setContentDescription(str);
        editText.setSingleLine(true);
        LinearLayout linearLayout = new LinearLayout(contextThemeWrapper);
        linearLayout.setPadding(48, 16, 48, 0);
        linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog create = new AlertDialog.Builder(contextThemeWrapper).setTitle(str).setView(linearLayout).setPositiveButton(android.R.string.ok, new TextInputClickListener(valueCallback, editText, 0)).setNegativeButton(android.R.string.cancel, null).create();
        Window window = create.getWindow();
        if (window != null) {
            // Mode 4 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, which opens the keyboard with the dialog.
            window.setSoftInputMode(4);
        }
        Window window2 = create.getWindow();
        if (window2 != null) {
            // Type 2032 shows the dialog as an accessibility overlay window instead of an activity
            // window.
            window2.setType(2032);
        }
        try {
            create.show();
        } catch (Throwable unused) {
        }
        // Focus is requested after show, even if show threw.
        editText.requestFocus();
    }

    /**
     * Item taps go to PickClickListener with valueCallback. Both the Cancel button and a dialog
     * cancel (back or outside tap) run EmptyAction.
     */
    public static void showChoiceDialog(Context context, String title, List list, Function1 valueCallback) {
        EmptyAction emptyAction = EmptyAction.INSTANCE;
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(title, "title");
        Context contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        // Every element of list must be a String, or copying it into the String array throws
        // ArrayStoreException.
        final String[] strArr = (String[]) list.toArray(new String[0]);
        AlertDialog create = new AlertDialog.Builder(contextThemeWrapper).setTitle(title).setItems(strArr, new PickClickListener(valueCallback, 0)).setNegativeButton(android.R.string.cancel, new ActionClickListener(emptyAction, 0)).setOnCancelListener(new CancelListener(emptyAction)).create();
        Intrinsics.checkNotNull(create);
        Window window = create.getWindow();
        if (window != null) {
            window.setType(2032);
        }
        try {
            create.show();
        } catch (Throwable unused) {
        }
    }

    /** Looks up a channel by its enum name; unknown names fall back to ACCESSIBILITY. */
    public static AudioChannel channelByName(String name) {
        // Linear search comparing each entry's name() exactly, so the match is case-sensitive. A
        // null, unknown or differently-cased name falls through to ACCESSIBILITY.
        EnumEntries entries = AudioChannel.ENTRIES;
        entries.getClass();
        Iterator iterator = entries.iterator();
        Object found;
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            found = iterator.next();
        } while (!Intrinsics.areEqual(((AudioChannel) found).name(), name));
        AudioChannel channel = (AudioChannel) found;
        return channel == null ? AudioChannel.ACCESSIBILITY : channel;
    }
}
