/*
 * Success case of ServiceListDecision, carrying newValue with the changed and enabledAfter flags.
 * equals, hashCode and toString cover all three fields, so two results with the same values
 * compare equal.
 */
package com.bralavan.screenreader.shizuku;

import kotlin.jvm.internal.Intrinsics;

public final class OkResult extends ServiceListDecision {
    public final String newValue;
    public final boolean changed;
    public final boolean enabledAfter;

    public OkResult(String newValue, boolean changed, boolean enabledAfter) {
        this.newValue = newValue;
        this.changed = changed;
        this.enabledAfter = enabledAfter;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OkResult)) {
            return false;
        }
        OkResult that = (OkResult) other;
        if (!Intrinsics.areEqual(this.newValue, that.newValue)) {
            return false;
        }
        if (this.changed != that.changed) {
            return false;
        }
        if (this.enabledAfter != that.enabledAfter) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as (newValue*31 + changed)*31 + enabledAfter, and throws if newValue
        // is null.
        return (((Boolean.hashCode(this.changed) + (this.newValue.hashCode() * 31)) * 31) + Boolean.hashCode(this.enabledAfter));
    }

    @Override
    public final String toString() {
        return "Ok(newValue=" + this.newValue + ", changed=" + this.changed + ", enabledAfter=" + this.enabledAfter + ")";
    }
}
