package app.settings;

import app.actions.AudioChannel;
import app.screenreader.util.AppUtils;
import enums.EntryList;

public abstract class ChannelListHolderAlt {
    /**
     * Built from the same values() call, so it has the same order as ChannelListHolder.channels.
     */
    public static final EntryList channels = AppUtils.enumEntriesOf(AudioChannel.values());
}
