/*
 * Builds the views and AlertDialogs the settings screens are made of, all from one Context whose
 * screen density is read once in the constructor. Sizes are given in dp and converted with dp(),
 * and text sizes use scaled pixels. The row, switch, slider and list builders wrap the caller's
 * Kotlin functions in small listener classes, so user input reaches those functions as plain
 * values: a Boolean, an Int position or a slider value. Scroll columns return both the ScrollView
 * to attach and the inner LinearLayout to fill.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.actions.ActionClickListener;
import app.actions.PickClickListener;
import app.actions.TextInputClickListener;
import app.actions.ViewClickListener;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.label.Accessibility;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class DialogHelper {
    public final Context context;
    public final float density;

    public DialogHelper(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        this.context = c;
        // Cached so every dp() call multiplies by the same factor.
        this.density = c.getResources().getDisplayMetrics().density;
    }

    public final TextView createTitle(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        TextView title = new TextView(this.context);
        title.setText(text);
        // Unit 2 is scaled pixels and style 1 is bold, so titles follow the user's font size
        // setting.
        title.setTextSize(2, 20.0f);
        title.setTypeface(title.getTypeface(), 1);
        title.setPadding(dp(16), dp(16), dp(16), dp(8));
        // Heading marking is limited to API 28 and up; older devices get a plain focusable title.
        if (Build.VERSION.SDK_INT >= 28) {
            Accessibility.markAsHeading(title);
        }
        title.setFocusable(true);
        return title;
    }

    public final TextView createCaption(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        TextView caption = new TextView(this.context);
        caption.setText(text);
        caption.setTextSize(2, 14.0f);
        caption.setPadding(dp(16), dp(6), dp(16), dp(6));
        caption.setTextIsSelectable(false);
        return caption;
    }

    public final Pair createScrollColumn() {
        Context context = this.context;
        LinearLayout col = new LinearLayout(context);
        // Orientation 1 stacks the children vertically.
        col.setOrientation(1);
        col.setPadding(0, dp(4), 0, dp(24));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(col);
        // Stretches the column to at least the viewport height when its content is short.
        scroll.setFillViewport(true);
        // The first element is the ScrollView to attach, the second the column to add rows to.
        return new Pair(scroll, col);
    }

    public final LinearLayout createRow(String title, String subtitle, Function0 onClick) {
        Intrinsics.checkNotNullParameter(title, "title");
        Context context = this.context;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(1);
        // Gives each row a minimum touch height of 56 dp, with gravity 16 centring its lines
        // vertically.
        row.setMinimumHeight(dp(56));
        row.setGravity(16);
        row.setPadding(dp(16), dp(10), dp(16), dp(10));
        row.setClickable(true);
        row.setFocusable(true);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so the row shows the platform's pressed and
        // focused feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        row.setBackgroundResource(outValue.resourceId);
        TextView t = new TextView(context);
        t.setText(title);
        t.setTextSize(2, 17.0f);
        row.addView(t);
        // The second line is only added for a non-empty subtitle, so a null or "" subtitle yields
        // a single-line row.
        if (subtitle != null && subtitle.length() != 0) {
            TextView s = new TextView(context);
            s.setText(subtitle);
            s.setTextSize(2, 14.0f);
            s.setAlpha(0.8f);
            row.addView(s);
        }
        row.setOnClickListener(new ViewClickListener(onClick, 1));
        return row;
    }

    public final TextView createSection(String text) {
        TextView section = new TextView(this.context);
        section.setText(text);
        section.setTextSize(2, 15.0f);
        section.setTypeface(section.getTypeface(), 1);
        section.setPadding(dp(16), dp(18), dp(16), dp(4));
        if (Build.VERSION.SDK_INT >= 28) {
            Accessibility.markAsHeading(section);
        }
        return section;
    }

    public final Switch createSwitch(String text, Function1 onChange, boolean checked) {
        Intrinsics.checkNotNullParameter(onChange, "onChange");
        Switch cb = new Switch(this.context);
        cb.setText(text);
        // The state is set before the listener is attached, so this initial value never reaches
        // onChange.
        cb.setChecked(checked);
        cb.setMinimumHeight(dp(56));
        cb.setTextSize(2, 17.0f);
        cb.setPadding(dp(16), dp(8), dp(16), dp(8));
        cb.setOnCheckedChangeListener(new CheckChangeListener(onChange));
        return cb;
    }

    // The slider moves in steps of 5 between min and max.
    public final void addSlider(LinearLayout col, int min, int max, int value, Function1 format, Function1 onChanged) {
        Intrinsics.checkNotNullParameter(col, "col");
        Context context = this.context;
        TextView label = new TextView(context);
        label.setTextSize(2, 17.0f);
        label.setPadding(dp(16), dp(12), dp(16), 0);
        label.setText((CharSequence) format.invoke(Integer.valueOf(value)));
        // Generated ids let setLabelFor link the label to the bar.
        int labelId = View.generateViewId();
        label.setId(labelId);
        SeekBar bar = new SeekBar(context);
        // Progress counts steps, not values: with min 50, max 400 and value 100 the bar runs 0..70
        // and starts at 10, and SliderListener turns progress back into 5 * progress + min.
        // Integer division rounds an off-grid value such as 103 down to the step below.
        bar.setMax((max - min) / 5);
        bar.setProgress((value - min) / 5);
        bar.setPadding(dp(24), dp(8), dp(24), dp(12));
        bar.setContentDescription((CharSequence) format.invoke(Integer.valueOf(value)));
        // Attached after setProgress, so building the slider does not call onChanged.
        bar.setOnSeekBarChangeListener(new SliderListener(min, label, format, bar, onChanged));
        int barId = View.generateViewId();
        bar.setId(barId);
        label.setLabelFor(bar.getId());
        // Mode 2 hides the label from accessibility services; the bar already speaks the formatted
        // value as its description.
        label.setImportantForAccessibility(2);
        col.addView(label);
        col.addView(bar);
    }

    public final int dp(int v) {
        // Truncates toward zero: 10 dp at density 2.625 is 26.25 and becomes 26 px.
        return (int) (((float) v) * this.density);
    }

    public final void showConfirmDialog(String title, String msg, String positive, Function0 onOk) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        // Cancel has no listener and only closes the dialog; onOk runs only from the positive
        // button.
        new AlertDialog.Builder(this.context).setTitle(title).setMessage(msg).setPositiveButton(positive, new ActionClickListener(onOk, 1)).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).show();
    }

    public final void showMessage(String title, String msg) {
        new AlertDialog.Builder(this.context).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).show();
    }

    public final void show(String title, String msg) {
        // Same dialog as showMessage under another name.
        showMessage(title, msg);
    }

    // Kotlin callers leave out the mask; they pass every argument themselves.
    public static void showInputDialog(DialogHelper dialogHelper, String title, String value, String hint, boolean numeric, Function1 onOk) {
        showInputDialog(dialogHelper, title, value, hint, numeric, onOk, 0);
    }

    // Bit 4 of mask drops the hint, bit 8 drops the numeric flag.
    public static void showInputDialog(DialogHelper dialogHelper, String title, String value, String hint, boolean numeric, Function1 onOk, int mask) {
        if ((mask & 4) != 0) {
            hint = null;
        }
        if ((mask & 8) != 0) {
            numeric = false;
        }
        Intrinsics.checkNotNullParameter(value, "value");
        Context context = dialogHelper.context;
        EditText input = new EditText(context);
        input.setText(value);
        // Puts the cursor after the existing text so typing appends to it.
        input.setSelection(value.length());
        if (hint == null) {
            // Without a hint, the title is shown as the placeholder.
            hint = title;
        }
        input.setHint(hint);
        // Input type 2 is number input and 1 is plain text.
        input.setInputType(numeric ? 2 : 1);
        input.setContentDescription(title);
        LinearLayout holder = new LinearLayout(context);
        int dp = dialogHelper.dp(8);
        holder.setPadding(dialogHelper.dp(20), dp, dialogHelper.dp(20), 0);
        // Width -1 makes the field fill the padded holder, and height -2 wraps its content.
        holder.addView(input, new LinearLayout.LayoutParams(-1, -2));
        // OK hands onOk together with the EditText to TextInputClickListener; Cancel only closes
        // the dialog.
        new AlertDialog.Builder(context).setTitle(title).setView(holder).setPositiveButton(android.R.string.ok, new TextInputClickListener(onOk, input, 1)).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).show();
        // Focus is requested after show(), once the field is part of the dialog.
        input.requestFocus();
    }

    // A negative checked index shows a plain list instead of single-choice items.
    public final void showChoiceDialog(String title, List items, int checked, Function1 onClick) {
        Intrinsics.checkNotNullParameter(title, "title");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context).setTitle(title).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null);
        if (checked >= 0) {
            // items must hold only Strings, since they are copied into a String array; any other
            // element throws ArrayStoreException.
            builder.setSingleChoiceItems((CharSequence[]) items.toArray(new String[0]), checked, new PickClickListener(onClick, 1));
        } else {
            // Used when checked is negative, as in the gesture menu with -1, so no row is
            // preselected.
            builder.setItems((CharSequence[]) items.toArray(new String[0]), new PickClickListener(onClick, 2));
        }
        builder.show();
    }

    public final void showPicker(String title, List items, int checked, Function1 onClick) {
        // Plain alias for showChoiceDialog.
        showChoiceDialog(title, items, checked, onClick);
    }

    public final Pair createList(Function0 setup, Function1 onClick) {
        ListView list = new ListView(this.context);
        // The adapter gets this helper and the setup function; the returned pair includes it so
        // the caller can keep it beside the ListView.
        ChoiceAdapter adapter = new ChoiceAdapter(setup, this);
        list.setAdapter(adapter);
        // Each click passes only the row position to onClick.
        list.setOnItemClickListener(new ItemClickListener(onClick));
        return new Pair(list, adapter);
    }
}
