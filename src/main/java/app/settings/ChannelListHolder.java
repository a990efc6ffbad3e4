package app.settings;

import app.actions.AudioChannel;
import app.screenreader.util.AppUtils;
import enums.EntryList;

public abstract class ChannelListHolder {
    /**
     * Channels in AudioChannel declaration order, which SpeechSettingAction indexes by dialog row.
     */
    public static final EntryList channels = AppUtils.enumEntriesOf(AudioChannel.values());
}
