package app.settings;

import app.screenreader.util.AppUtils;
import model.DialogContent;
import runtime.Preconditions;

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
        // Both kinds give the same order. Locale.ROOT keeps it independent of the device language,
        // such as Turkish dotted I. A null second throws in either branch.
        switch (this.kind) {
            case 0:
                String lowerCase = ((String) ((DialogContent) obj).second).toLowerCase(Locale.ROOT);
                Preconditions.checkResult(lowerCase, "toLowerCase(...)");
                String lowerCase2 = ((String) ((DialogContent) obj2).second).toLowerCase(Locale.ROOT);
                Preconditions.checkResult(lowerCase2, "toLowerCase(...)");
                return AppUtils.compareNullable(lowerCase, lowerCase2);
            default:
                Object obj3 = ((DialogContent) obj).second;
                Preconditions.checkResult(obj3, "<get-second>(...)");
                String lowerCase3 = ((String) obj3).toLowerCase(Locale.ROOT);
                Preconditions.checkResult(lowerCase3, "toLowerCase(...)");
                Object obj4 = ((DialogContent) obj2).second;
                Preconditions.checkResult(obj4, "<get-second>(...)");
                String lowerCase4 = ((String) obj4).toLowerCase(Locale.ROOT);
                Preconditions.checkResult(lowerCase4, "toLowerCase(...)");
                return AppUtils.compareNullable(lowerCase3, lowerCase4);
        }
    }
}
