package app.settings;

import app.actions.EarconPlayer;
import callbacks.ActionCallback;
import callbacks.ValueCallback;
import collections.ArrayUtils;
import collections.CollectionUtils;
import collections.ListUtils;
import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;
import model.OpenAppResult;
import ranges.StepRange;
import runtime.FunctionBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * kind 0 opens the practice-timeout picker. kind 1, set by the two-argument constructor, opens the
 * menu for sound idx. As a ValueCallback, it stores that sound's volume.
 */
public final class OptionMenuAction extends FunctionBase implements ActionCallback, ValueCallback {
    public final int kind;
    public final MainActivity activity;
    public final int idx;

    public OptionMenuAction(int i, int i2, MainActivity mainActivity) {
        super();
        this.kind = i2;
        this.activity = mainActivity;
        this.idx = i;
    }

    public OptionMenuAction(int i, MainActivity mainActivity) {
        super();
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
                List listH = CollectionUtils.toList(new StepRange(1, 30, 1));
                DialogHelper dialogHelperU = mainActivity.dialogs();
                String strE = mainActivity.label(R.string.practice_timeout);
                ArrayList arrayList = new ArrayList(ListUtils.collectionSize(listH));
                Iterator it = listH.iterator();
                while (it.hasNext()) {
                    arrayList.add(mainActivity.label(R.string.practice_timeout_n, new Object[]{Integer.valueOf(((Number) it.next()).intValue())}));
                }
                // Options start at 1, so setting n sits at row n-1; for example, idx 5 preselects
                // row 4.
                dialogHelperU.showChoiceDialog(strE, arrayList, i - 1, new ListSelectionTask(listH, mainActivity, 2));
                return OpenAppResult.INSTANCE;
            default:
                int[] iArr = MainActivity.itemIds;
                mainActivity.getClass();
                String title = mainActivity.label(EarconPlayer.soundResIds[i]);
                String[] strArr = new String[4];
                strArr[0] = mainActivity.label(R.string.snd_preview);
                strArr[1] = mainActivity.label(R.string.snd_change);
                // The volume row shows the stored ec_vol_ value, or 100 when unset.
                strArr[2] = mainActivity.label(R.string.snd_volume, new Object[]{Integer.valueOf(Core.INSTANCE.getInt("ec_vol_" + EarconPlayer.soundNames[i], 100))});
                strArr[3] = mainActivity.label(R.string.snd_reset);
                List listV = ArrayUtils.asList(strArr);
                // This row order fixes the indices SoundMenuTask receives.
                mainActivity.dialogs().showChoiceDialog(title, listV, -1, new SoundMenuTask(mainActivity, i, title, 0));
                return OpenAppResult.INSTANCE;
        }
    }

    @Override
    public Object invoke(Object obj) {
        int iIntValue = ((Number) obj).intValue();
        Core core = Core.INSTANCE;
        StringBuilder sb = new StringBuilder("ec_vol_");
        int i = this.idx;
        sb.append(EarconPlayer.soundNames[i]);
        // Stores the row index times ten as a string, for example row 7 saves "70", under the key
        // the menu above reads.
        core.set(sb.toString(), String.valueOf(iIntValue * 10));
        int[] iArr = MainActivity.itemIds;
        this.activity.updateSound(i);
        return OpenAppResult.INSTANCE;
    }
}
