/*
 * Orders item keys by the labels MainActivity.itemLabel gives them. Order 0 compares the labels as
 * they are, and any other order compares them lowercased; both hand the two labels to
 * AppUtils.compareNullable.
 */
package app.settings;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import app.screenreader.util.AppUtils;

import java.util.Comparator;
import java.util.Locale;

public final class ItemComparator implements Comparator {
    public final int order;
    public final SettingsManager owner;

    public ItemComparator(SettingsManager owner, int order) {
        this.order = order;
        this.owner = owner;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.order) {
            case 0:
                SettingsManager settingsManager = this.owner;
                MainActivity mainActivity = settingsManager.activity;
                // Order 0 rejects null keys with a NullPointerException before looking up labels.
                Intrinsics.checkNotNull((String) first);
                String label = mainActivity.itemLabel((String) first);
                MainActivity otherActivity = settingsManager.activity;
                Intrinsics.checkNotNull((String) second);
                return AppUtils.compareNullable(label, otherActivity.itemLabel((String) second));
            default:
                // Case-insensitive order of the item labels.
                SettingsManager manager = this.owner;
                // Locale.ROOT lowercases the same way whatever the device language, so a Turkish
                // locale, for one, does not change how "I" sorts.
                String lowerCase = manager.activity.itemLabel((String) first).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String otherLowerCase = manager.activity.itemLabel((String) second).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(otherLowerCase, "toLowerCase(...)");
                return AppUtils.compareNullable(lowerCase, otherLowerCase);
        }
    }
}
