package app.actions;

import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Comparator;

public final class WindowLayerComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        // The arguments are swapped so that windows with higher layers sort first.
        return a.a_2.e(((AccessibilityWindowInfo) obj2).getLayer(), ((AccessibilityWindowInfo) obj).getLayer());
    }
}
