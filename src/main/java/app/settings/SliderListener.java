/*
 * Turns SeekBar progress back into a setting value for DialogHelper.addSlider: value = step *
 * progress + offset, where offset is the slider's minimum. Each change updates the label and the
 * spoken descriptions, and onChanged only hears changes the user made.
 */
package app.settings;

import android.os.Build;
import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SliderListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final Function1 format;
    public final SeekBar bar;
    public final Function1 onChanged;
    /**
     * Must match the divisor of 5 used in addSlider, or shown values drift from the stored
     * progress.
     */
    public final int step = 5;
    public final int offset;

    public SliderListener(int offset, TextView label, Function1 format, SeekBar bar, Function1 onChanged) {
        this.offset = offset;
        this.label = label;
        this.format = format;
        this.bar = bar;
        this.onChanged = onChanged;
    }

    @Override
    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(s, "s");
        // Example: offset 50 and progress 10 give 100.
        int i = (this.step * progress) + this.offset;
        this.label.setText((CharSequence) this.format.invoke(Integer.valueOf(i)));
        this.bar.setContentDescription((CharSequence) this.format.invoke(Integer.valueOf(i)));
        // State description exists from API 30; on older devices only the content description is
        // updated.
        if (Build.VERSION.SDK_INT >= 30) {
            this.bar.setStateDescription((CharSequence) this.format.invoke(Integer.valueOf(i)));
        }
        // Programmatic setProgress calls report fromUser as false and so skip onChanged.
        if (fromUser) {
            this.onChanged.invoke(Integer.valueOf(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar s) {
        Intrinsics.checkNotNullParameter(s, "s");
    }

    @Override
    public final void onStopTrackingTouch(SeekBar s) {
        Intrinsics.checkNotNullParameter(s, "s");
    }
}
