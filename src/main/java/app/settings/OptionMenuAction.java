/*
 * Serves as both a no-argument action and a one-argument callback. As Function0, kind 0 opens a
 * practice-timeout picker over 1 to 30, and any other kind opens a four-row menu for sound idx. As
 * Function1, the picked number is stored as that sound's volume and the sound row is updated. idx
 * indexes the same slot in EarconPlayer.soundResIds and soundNames.
 */
package app.settings;

import app.actions.EarconPlayer;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;
import kotlin.Unit;
import kotlin.ranges.IntRange;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class OptionMenuAction extends Lambda implements Function0, Function1 {
    public final int kind;
    public final MainActivity activity;
    public final int idx;

    public OptionMenuAction(int i, int i2, MainActivity mainActivity) {
        super(1);
        this.kind = i2;
        this.activity = mainActivity;
        this.idx = i;
    }

    /**
     * This constructor fixes kind at 1, which selects the sound-menu branch of invoke().
     */
    public OptionMenuAction(int i, MainActivity mainActivity) {
        super(1);
        this.kind = 1;
        this.idx = i;
        this.activity = mainActivity;
    }

    @Override
    public Object invoke() {
        int i = this.idx;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Rows hold the values 1 to 30, so row r shows r+1. Passing idx-1 preselects the
                // current value; for example, idx 5 preselects row 4, which shows 5.
                List listH = CollectionsKt.toList(new IntRange(1, 30));
                DialogHelper dialogHelperU = mainActivity.dialogs();
                String strE = mainActivity.label(R.string.practice_timeout);
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(listH, 10));
                Iterator it = listH.iterator();
                while (it.hasNext()) {
                    arrayList.add(mainActivity.label(R.string.practice_timeout_n, new Object[]{Integer.valueOf(((Number) it.next()).intValue())}));
                }
                // ListSelectionTask with kind 2 receives the list, so a picked row can be mapped
                // back to its minute value.
                dialogHelperU.showChoiceDialog(strE, arrayList, i - 1, new ListSelectionTask(listH, mainActivity, 2));
                return Unit.INSTANCE;
            default:
                int[] iArr = MainActivity.itemIds;
                mainActivity.getClass();
                String title = mainActivity.label(EarconPlayer.soundResIds[i]);
                String[] strArr = new String[4];
                strArr[0] = mainActivity.label(R.string.snd_preview);
                strArr[1] = mainActivity.label(R.string.snd_change);
                // The volume row shows the stored ec_vol_ setting for this sound, or 100 when none
                // is stored.
                strArr[2] = mainActivity.label(R.string.snd_volume, new Object[]{Integer.valueOf(Core.INSTANCE.int_("ec_vol_" + EarconPlayer.soundNames[i], 100))});
                strArr[3] = mainActivity.label(R.string.snd_reset);
                List listV = ArraysKt.asList(strArr);
                // The rows are preview, change, volume and reset; SoundMenuTask receives the
                // picked row together with idx and title.
                mainActivity.dialogs().showChoiceDialog(title, listV, -1, new SoundMenuTask(mainActivity, i, title, 0));
                return Unit.INSTANCE;
        }
    }

    @Override
    public Object invoke(Object obj) {
        int iIntValue = ((Number) obj).intValue();
        Core core = Core.INSTANCE;
        StringBuilder sb = new StringBuilder("ec_vol_");
        int i = this.idx;
        sb.append(EarconPlayer.soundNames[i]);
        // Stores the picked number times ten as text, so 7 becomes "70".
        core.set(sb.toString(), String.valueOf(iIntValue * 10));
        int[] iArr = MainActivity.itemIds;
        this.activity.updateSound(i);
        return Unit.INSTANCE;
    }
}
