/*
 * A Function0 opens a settings screen: "rc" for kind 5, "notif" for any other kind. A Function1
 * handles a numeric value by kind. Kinds 0 and 2 return formatted labels for rate and pitch. Kinds
 * 1 and 3 store rate and pitch and reapply speech. Any other kind stores the channel picked by
 * index and reapplies speech and channel.
 */
package app.settings;

import android.widget.Toast;

import app.actions.AudioChannel;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class SpeechSettingAction extends Lambda implements Function1, Function0 {
    public final int kind;
    public final MainActivity activity;

    public SpeechSettingAction(int i, MainActivity mainActivity) {
        super(1);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 5:
                MainActivity mainActivity = this.activity;
                mainActivity.openSettings("rc");
                break;
            default:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.openSettings("notif");
                break;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object obj) {
        MainActivity mainActivity = this.activity;
        int iIntValue = ((Number) obj).intValue();
        switch (this.kind) {
            case 0:
                int[] iArr = MainActivity.itemIds;
                // Returns a label string, not Unit, so this kind formats the displayed rate value.
                return mainActivity.label(R.string.rd_rate, new Object[]{Integer.valueOf(iIntValue)});
            case 1:
                // The rate is stored as its decimal text, e.g. 120 becomes "120".
                Core.INSTANCE.set("speech_rate", String.valueOf(iIntValue));
                MainActivity.applySpeech(mainActivity);
                return Unit.INSTANCE;
            case 2:
                int[] iArr2 = MainActivity.itemIds;
                return mainActivity.label(R.string.rd_pitch, new Object[]{Integer.valueOf(iIntValue)});
            case 3:
                Core.INSTANCE.set("speech_pitch", String.valueOf(iIntValue));
                MainActivity.applySpeech(mainActivity);
                return Unit.INSTANCE;
            default:
                // The index is read against ChannelListHolder.channels, so the picker rows must
                // follow AudioChannel declaration order. The enum name is stored, which
                // channelByName can read back.
                Core.INSTANCE.set("speech_channel", ((AudioChannel) ChannelListHolder.channels.get(iIntValue)).name());
                MainActivity.applySpeech(mainActivity);
                MainActivity.applyChannel(mainActivity);
                // Toast duration 0 is LENGTH_SHORT. The message names the new channel through its
                // label resource.
                Toast.makeText(mainActivity, mainActivity.label(R.string.ch_changed, new Object[]{mainActivity.label(((AudioChannel) ChannelListHolder.channels.get(iIntValue)).labelRes)}), 0).show();
                mainActivity.refreshUi();
                return Unit.INSTANCE;
        }
    }
}
