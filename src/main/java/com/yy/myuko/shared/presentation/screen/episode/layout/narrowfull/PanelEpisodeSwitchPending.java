/*
 * Immutable record of a pending episode switch: the target index, the index it started from, and
 * the start time in milliseconds. All three fields take part in equality, so two requests for the
 * same move made at different times are distinct values.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 待触发的 episode 切换意图。目标 index 与起跳 index 成对，并记录开始时间。
 */
@StabilityInferred(parameters = 1)
public final class PanelEpisodeSwitchPending {
    private final int targetIndex;
    private final int fromIndex;
    /**
     * Start time in milliseconds. The clock source is chosen by the caller, so elapsed time only
     * means something when measured against that same clock.
     */
    private final long startedAtMs;
    /**
     * The indices and timestamp are stored unchecked. targetIndex may equal fromIndex, and nothing
     * here ensures either one lies within the episode list.
     */
    public PanelEpisodeSwitchPending(int targetIndex, int fromIndex, long startedAtMs) {
        super();
        this.targetIndex = targetIndex;
        this.fromIndex = fromIndex;
        this.startedAtMs = startedAtMs;
    }
    public final int getTargetIndex() {
        return targetIndex;
    }
    public final int getFromIndex() {
        return fromIndex;
    }
    public final long getStartedAtMs() {
        return startedAtMs;
    }
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PanelEpisodeSwitchPending)) {
            return false;
        }
        PanelEpisodeSwitchPending pending = (PanelEpisodeSwitchPending) other;
        if (targetIndex != pending.targetIndex) {
            return false;
        }
        if (fromIndex != pending.fromIndex) {
            return false;
        }
        return startedAtMs == pending.startedAtMs;
    }
    @java.lang.Override()
    public int hashCode() {
        // Folds target, then origin, then time. For example, (3, 2, 0) hashes to (3*31 + 2)*31 + 0
        // = 2945.
        return (Integer.hashCode(targetIndex) * 31 + Integer.hashCode(fromIndex)) * 31 + Long.hashCode(startedAtMs);
    }
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String toString() {
        return "PanelEpisodeSwitchPending(targetIndex=" + targetIndex + ", fromIndex=" + fromIndex + ", startedAtMs="
                + startedAtMs + ")";
    }
}
