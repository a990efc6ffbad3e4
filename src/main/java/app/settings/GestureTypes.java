/*
 * Exposes every GestureType constant as one EnumEntries list, built once when the class loads.
 */
package app.settings;

import app.actions.GestureType;
import app.screenreader.util.AppUtils;

import kotlin.enums.EnumEntries;

public abstract class GestureTypes {
    public static final EnumEntries gestureTypes = AppUtils.enumEntriesOf(GestureType.values());
}
