/*
 * Handles a picked value in one of two flows, chosen by which constructor set kind. Kind 0 takes a
 * row index from a sound-source list for sound index: row 0 clears the source, row 1 sets it to
 * silent, the last row opens a storage file picker, and the rows in between pick tones from
 * extras. Kind 1 takes a non-blank "from" string and then opens an input dialog for a "to" string,
 * passing both to ConstraintEditor.
 */
package app.settings;

import android.content.Intent;

import app.actions.EarconPlayer;
import kotlin.jvm.functions.Function1;
import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SoundSourcePicker extends Lambda implements Function1 {
    public final int kind;
    public final int index;
    public final Object host;
    public final Object options;
    public final Object extras;

    /**
     * The rows are assumed to be default, silent, one per tone in arrayList2, then the file row,
     * so arrayList.size() must equal arrayList2.size() + 3.
     */
    public SoundSourcePicker(int i, MainActivity mainActivity, List arrayList, List arrayList2) {
        super(1);
        this.kind = 0;
        this.index = i;
        this.host = mainActivity;
        this.options = arrayList;
        this.extras = arrayList2;
    }

    public SoundSourcePicker(SettingsManager settingsManager, JSONObject jSONObject, int i, JSONArray jSONArray) {
        super(1);
        this.kind = 1;
        this.host = settingsManager;
        this.options = jSONObject;
        this.index = i;
        this.extras = jSONArray;
    }

    @Override
    public final Object invoke(Object obj) {
        Object obj2 = this.extras;
        Object obj3 = this.options;
        Object obj4 = this.host;
        switch (this.kind) {
            case 0:
                int iIntValue = ((Number) obj).intValue();
                String[] strArr = EarconPlayer.soundNames;
                int i = this.index;
                // Example with 6 rows: row 0 clears the source, row 1 stores silent, rows 2 to 4
                // map to extras[0] to extras[2], and row 5 opens the picker.
                if (iIntValue == 0) {
                    Core.INSTANCE.set("ec_src_" + strArr[i], "");
                    int[] iArr = MainActivity.itemIds;
                    ((MainActivity) obj4).updateSound(i);
                } else if (iIntValue == 1) {
                    Core.INSTANCE.set("ec_src_" + strArr[i], "silent");
                    int[] iArr2 = MainActivity.itemIds;
                    ((MainActivity) obj4).updateSound(i);
                } else if (iIntValue == ((List) obj3).size() - 1) {
                    // The last entry picks an audio file from storage.
                    MainActivity mainActivity = (MainActivity) obj4;
                    // Records which sound the chosen file is for, before the picker starts with
                    // request code 7.
                    mainActivity.pendingSoundIndex = i;
                    Intent intentAddCategory = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE");
                    Intrinsics.checkNotNullExpressionValue(intentAddCategory.setType("audio/*"), "setType(...)");
                    try {
                        mainActivity.startActivityForResult(intentAddCategory, 7);
                    } catch (Throwable th) {
                        // When no app can open documents, startActivityForResult throws
                        // ActivityNotFoundException, and a read-error message is shown instead.
                        mainActivity.showMessage(mainActivity.label(R.string.snd_err_read));
                    }
                } else {
                    // Subtracts 2 to skip the default and silent rows, so row 3 stores "tone:"
                    // plus extras[1].
                    Core.INSTANCE.set("ec_src_" + strArr[i], "tone:" + ((List) obj2).get(iIntValue - 2));
                    int[] iArr3 = MainActivity.itemIds;
                    ((MainActivity) obj4).updateSound(i);
                }
                return Unit.INSTANCE;
            default:
                String from = (String) obj;
                Intrinsics.checkNotNullParameter(from, "from");
                // A blank "from" ends the flow without asking for "to".
                if (StringsKt.isBlank(from)) {
                    return Unit.INSTANCE;
                }
                SettingsManager settingsManager = (SettingsManager) obj4;
                DialogHelper dialogHelperU = settingsManager.activity.dialogs();
                String text = settingsManager.getText(R.string.pr_to);
                String strOptString = ((JSONObject) obj3).optString("to");
                Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
                // The "to" field is prefilled from the JSON object's "to" value, or an empty
                // string if it is absent.
                DialogHelper.showInputDialog(dialogHelperU, text, strOptString, null, false, new ConstraintEditor(settingsManager, (JSONObject) obj3, from, this.index, (JSONArray) obj2), 28);
                return Unit.INSTANCE;
        }
    }
}
