/*
 * Immutable record of one rule offered by a companion app: its numeric id, its display name and
 * its owning package, which must not be null.
 */
package app.label;

import kotlin.jvm.internal.Intrinsics;

public final class RuleEntry {
    public final String packageName;
    public final long ruleId;
    public final String ruleName;

    public RuleEntry(long ruleId, String ruleName, String pkg) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.packageName = pkg;
    }
}
