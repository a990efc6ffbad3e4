/*
 * Orders AccessibilityWindowInfo objects by layer, highest first, by comparing the second
 * argument's layer against the first's; windows on layers 2 and 5 sort as 5, 2.
 */
package app.actions;

import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class WindowLayerComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((AccessibilityWindowInfo) obj2).getLayer(), ((AccessibilityWindowInfo) obj).getLayer());
    }
}
