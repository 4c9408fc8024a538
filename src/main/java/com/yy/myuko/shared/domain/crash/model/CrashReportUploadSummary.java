/*
 * Immutable record of four int counters: uploaded, dropped, remaining and throttled. The
 * constructor sets each one once and getters expose them. Equality checks all four counters in
 * declaration order and stops at the first mismatch. The hash and text form cover the same four
 * fields, so any two summaries with identical counts are equal.
 */
package com.yy.myuko.shared.domain.crash.model;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class CrashReportUploadSummary {
    private final int uploaded;
    private final int dropped;
    private final int remaining;
    private final int throttled;

    /**
     * The arguments are all int, so passing them in the wrong order still compiles and silently
     * swaps counters; callers must follow this uploaded, dropped, remaining, throttled order.
     */
    public CrashReportUploadSummary(int uploaded, int dropped, int remaining, int throttled) {
        this.uploaded = uploaded;
        this.dropped = dropped;
        this.remaining = remaining;
        this.throttled = throttled;
    }

    public final int getDropped() {
        return this.dropped;
    }

    public final int getRemaining() {
        return this.remaining;
    }

    public final int getThrottled() {
        return this.throttled;
    }

    public final int getUploaded() {
        return this.uploaded;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CrashReportUploadSummary)) {
            return false;
        }
        CrashReportUploadSummary crashReportUploadSummary = (CrashReportUploadSummary) other;
        if (this.uploaded != crashReportUploadSummary.uploaded) {
            return false;
        }
        if (this.dropped != crashReportUploadSummary.dropped) {
            return false;
        }
        if (this.remaining != crashReportUploadSummary.remaining) {
            return false;
        }
        return this.throttled == crashReportUploadSummary.throttled;
    }

    public int hashCode() {
        // Polynomial hash over the counters in declaration order. For example, (1,2,3,4) gives
        // ((1*31+2)*31+3)*31+4 = 31810, while the reversed (4,3,2,1) gives 122110, so permuted
        // counts usually hash differently.
        return (((((Integer.hashCode(this.uploaded) * 31) + Integer.hashCode(this.dropped)) * 31) + Integer.hashCode(this.remaining)) * 31) + Integer.hashCode(this.throttled);
    }

    public String toString() {
        return "CrashReportUploadSummary(uploaded=" + this.uploaded + ", dropped=" + this.dropped + ", remaining=" + this.remaining + ", throttled=" + this.throttled + ")";
    }
}
