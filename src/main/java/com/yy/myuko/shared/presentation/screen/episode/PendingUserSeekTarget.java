/*
 * Immutable value holding one user seek: where playback should land, where it was when the seek
 * began and when the seek was made. Equality, hashing and text all use all three fields.
 */
package com.yy.myuko.shared.presentation.screen.episode;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 用户发起 seek 后记录的目标：目标位置、发起时的位置与发起时刻（均为毫秒）。
 */
@StabilityInferred(parameters = 1)
public final class PendingUserSeekTarget {
    private final long targetMs;
    private final long fromMs;
    private final long atMs;

    /**
     * All three fields are final and set only here, so an instance never changes after the seek is
     * recorded.
     */
    public PendingUserSeekTarget(long targetMs, long fromMs, long atMs) {
        this.targetMs = targetMs;
        this.fromMs = fromMs;
        this.atMs = atMs;
    }

    public final long getTargetMs() {
        return this.targetMs;
    }

    public final long getFromMs() {
        return this.fromMs;
    }

    public final long getAtMs() {
        return this.atMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingUserSeekTarget)) {
            return false;
        }
        PendingUserSeekTarget pendingUserSeekTarget = (PendingUserSeekTarget) other;
        if (this.targetMs != pendingUserSeekTarget.targetMs) {
            return false;
        }
        if (this.fromMs != pendingUserSeekTarget.fromMs) {
            return false;
        }
        // Two seeks to the same target from the same position but at different times are different
        // values, because atMs is compared too.
        return this.atMs == pendingUserSeekTarget.atMs;
    }

    @Override
    public int hashCode() {
        // Combines the three Long hashes with the usual 31 multiplier and reads exactly the fields
        // equals compares, so equal instances always hash alike.
        return (((Long.hashCode(this.targetMs) * 31) + Long.hashCode(this.fromMs)) * 31) + Long.hashCode(this.atMs);
    }

    @Override
    public String toString() {
        return "PendingUserSeekTarget(targetMs=" + this.targetMs + ", fromMs=" + this.fromMs + ", atMs=" + this.atMs + ')';
    }
}
