/*
 * Holds AudioChannel entries statically, indexed in declaration order.
 */
package app.settings;

import app.actions.AudioChannel;
import app.screenreader.util.AppUtils;
import kotlin.enums.EnumEntries;

public abstract class ChannelListHolderAlt {
    public static final EnumEntries channels = AppUtils.enumEntriesOf(AudioChannel.values());
}
