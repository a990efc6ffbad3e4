package app.settings;

import app.actions.AudioChannel;
import app.screenreader.util.AppUtils;
import kotlin.enums.EnumEntries;

/**
 * Holds AudioChannel entries statically, indexed in declaration order.
 */
public abstract class ChannelListHolder {
    public static final EnumEntries channels = AppUtils.enumEntriesOf(AudioChannel.values());
}
