/*
 * Orders pairs case-insensitively by their second element, which must be a String. Both kinds
 * compute the same result and differ only in the null checks. Lowercasing uses Locale.ROOT, so the
 * order does not depend on the device locale.
 */
package app.settings;

import app.screenreader.util.AppUtils;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;
import java.util.Locale;

/** Orders pairs by their second element, compared case-insensitively. */
public final class PairComparator implements Comparator {
    public final int kind;

    public PairComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // A null second element throws NullPointerException from toLowerCase.
                String lowerCase = ((String) ((Pair) obj).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String lowerCase2 = ((String) ((Pair) obj2).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                return AppUtils.compareNullable(lowerCase, lowerCase2);
            default:
                Object obj3 = ((Pair) obj).getSecond();
                // Here a null second element is caught by checkNotNullExpressionValue before
                // lowercasing.
                Intrinsics.checkNotNullExpressionValue(obj3, "<get-second>(...)");
                String lowerCase3 = ((String) obj3).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase3, "toLowerCase(...)");
                Object obj4 = ((Pair) obj2).getSecond();
                Intrinsics.checkNotNullExpressionValue(obj4, "<get-second>(...)");
                String lowerCase4 = ((String) obj4).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase4, "toLowerCase(...)");
                return AppUtils.compareNullable(lowerCase3, lowerCase4);
        }
    }
}
