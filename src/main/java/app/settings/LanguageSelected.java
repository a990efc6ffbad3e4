/*
 * Maps the picked row index to values[index] and stores it under a core setting key chosen by
 * kind, then refreshes the activity UI. An index outside values throws
 * ArrayIndexOutOfBoundsException.
 */
package app.settings;

import kotlin.jvm.functions.Function1;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class LanguageSelected extends Lambda implements Function1 {
    public final int kind;
    public final String[] values;
    public final MainActivity activity;

    public LanguageSelected(String[] strArr, MainActivity mainActivity, int i) {
        super(1);
        this.kind = i;
        this.values = strArr;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                int iIntValue = ((Number) obj).intValue();
                // Kind 0 stores the value under ocr_lang, e.g. row 1 stores values[1].
                Core.INSTANCE.set("ocr_lang", this.values[iIntValue]);
                this.activity.refreshUi();
                return Unit.INSTANCE;
            case 1:
                int iIntValue2 = ((Number) obj).intValue();
                Core.INSTANCE.set("speech_lang", this.values[iIntValue2]);
                MainActivity mainActivity = this.activity;
                // Speech settings are reapplied before the refresh, so the UI reflects the new
                // language.
                MainActivity.applySpeech(mainActivity);
                mainActivity.refreshUi();
                return Unit.INSTANCE;
            default:
                int iIntValue3 = ((Number) obj).intValue();
                Core.INSTANCE.set("key_echo", this.values[iIntValue3]);
                this.activity.refreshUi();
                return Unit.INSTANCE;
        }
    }
}
