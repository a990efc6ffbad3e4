/*
 * Opens a choice dialog for one of three settings, chosen by kind: 0 is OCR language, 1 is speech
 * language, and any other kind is keyboard echo. Row labels come from the string resources in
 * titleRes, and selected is the preselected row. The chosen row goes to LanguageSelected with the
 * same kind and the values array. values must therefore line up index for index with the labels
 * shown.
 */
package app.settings;

import kotlin.jvm.functions.Function0;
import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class LanguagePickerAction extends Lambda implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final int[] titleRes;
    public final int selected;
    public final String[] values;

    public LanguagePickerAction(MainActivity mainActivity, int[] iArr, int i, String[] strArr, int i2) {
        super(0);
        this.kind = i2;
        this.activity = mainActivity;
        this.titleRes = iArr;
        this.selected = i;
        this.values = strArr;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                DialogHelper dialogHelperU = mainActivity.dialogs();
                String strE = mainActivity.label(R.string.ocr_lang);
                int[] iArr = this.titleRes;
                ArrayList arrayList = new ArrayList(iArr.length);
                // Reads only the first 3 ids, whatever the array length. titleRes needs at least 3
                // entries, or the loop throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 3; i++) {
                    arrayList.add(mainActivity.label(iArr[i]));
                }
                dialogHelperU.showChoiceDialog(strE, arrayList, this.selected, new LanguageSelected(this.values, mainActivity, 0));
                return Unit.INSTANCE;
            case 1:
                MainActivity mainActivity2 = this.activity;
                DialogHelper dialogHelperU2 = mainActivity2.dialogs();
                String strE2 = mainActivity2.label(R.string.rd_language);
                int[] iArr2 = this.titleRes;
                ArrayList arrayList2 = new ArrayList(iArr2.length);
                // The speech-language list uses every id in titleRes, so its length sets the row
                // count.
                for (int i2 : iArr2) {
                    arrayList2.add(mainActivity2.label(i2));
                }
                dialogHelperU2.showChoiceDialog(strE2, arrayList2, this.selected, new LanguageSelected(this.values, mainActivity2, 1));
                return Unit.INSTANCE;
            default:
                MainActivity mainActivity3 = this.activity;
                DialogHelper dialogHelperU3 = mainActivity3.dialogs();
                String strE3 = mainActivity3.label(R.string.rd_kb_echo);
                int[] iArr3 = this.titleRes;
                ArrayList arrayList3 = new ArrayList(iArr3.length);
                // Reads exactly 4 ids, so the key-echo titleRes needs at least 4 entries.
                for (int i3 = 0; i3 < 4; i3++) {
                    arrayList3.add(mainActivity3.label(iArr3[i3]));
                }
                dialogHelperU3.showChoiceDialog(strE3, arrayList3, this.selected, new LanguageSelected(this.values, mainActivity3, 2));
                return Unit.INSTANCE;
        }
    }
}
