/*
 * Refusal case of ServiceListDecision, pairing a RefuseReason with a detail string. equals
 * compares reason by identity and detail by value.
 */
package com.bralavan.screenreader.shizuku;

import kotlin.jvm.internal.Intrinsics;

public final class RefusedResult extends ServiceListDecision {
    public final RefuseReason reason;
    public final String detail;

    public RefusedResult(RefuseReason reason, String detail) {
        this.reason = reason;
        this.detail = detail;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RefusedResult)) {
            return false;
        }
        RefusedResult that = (RefusedResult) other;
        if (this.reason != that.reason) {
            return false;
        }
        if (!Intrinsics.areEqual(this.detail, that.detail)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Both fields are dereferenced here, so a null reason or detail makes hashCode throw even
        // though equals accepts nulls.
        return (this.reason.hashCode() * 31) + this.detail.hashCode();
    }

    @Override
    public final String toString() {
        return "Refused(reason=" + this.reason + ", detail=" + this.detail + ")";
    }
}
