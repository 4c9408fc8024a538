/*
 * Immutable value pairing an attempt number with a total count for a pending automatic reopen.
 * Equality, hashing and text all derive from both fields.
 */
package com.yy.myuko.shared.presentation.screen.episode;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 自动重开的待处理状态。持有 attempt 序号和总数。
 */
@StabilityInferred(parameters = 1)
public final class PlaybackAutoReopenPending {
    private final int attempt;
    private final int total;
    /**
     * Both values are stored as given. Nothing checks that attempt stays within 1..total or that
     * either is non-negative, so the caller owns that range.
     */
    public PlaybackAutoReopenPending(int attempt, int total) {
        super();
        this.attempt = attempt;
        this.total = total;
    }
    public final int getAttempt() {
        return attempt;
    }
    public final int getTotal() {
        return total;
    }
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlaybackAutoReopenPending)) {
            return false;
        }
        PlaybackAutoReopenPending pending = (PlaybackAutoReopenPending) other;
        if (attempt != pending.attempt) {
            return false;
        }
        return total == pending.total;
    }
    @java.lang.Override()
    public int hashCode() {
        // Combines the two fields with the usual multiplier 31. For example, (1, 3) hashes to 1*31
        // + 3 = 34, and equal pairs always hash alike.
        return Integer.hashCode(attempt) * 31 + Integer.hashCode(total);
    }
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String toString() {
        return "PlaybackAutoReopenPending(attempt=" + attempt + ", total=" + total + ")";
    }
}
