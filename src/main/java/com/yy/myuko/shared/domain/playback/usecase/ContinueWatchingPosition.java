/*
 * Immutable value pairing a playback position with a duration; equals, hashCode and toString all
 * use both fields. The constructor checks nothing, so a position past the duration, or negative
 * values, are stored as given.
 */
package com.yy.myuko.shared.domain.playback.usecase;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 继续观看的播放位置。
 */
@StabilityInferred(parameters = 1)
public final class ContinueWatchingPosition {
    private final long positionMs;
    private final long durationMs;

    public ContinueWatchingPosition(long positionMs, long durationMs) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
    }

    public final long getDurationMs() { return durationMs; }

    public final long getPositionMs() { return positionMs; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContinueWatchingPosition)) return false;
        ContinueWatchingPosition that = (ContinueWatchingPosition) o;
        // Both fields must match, so the same position recorded against two different durations
        // gives unequal objects.
        if (positionMs != that.positionMs) return false;
        if (durationMs != that.durationMs) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Multiplying the first hash by 31 before adding the second keeps hashCode consistent with
        // equals, which needs both fields to match.
        int result = Long.hashCode(positionMs);
        return 31 * result + Long.hashCode(durationMs);
    }

    @Override
    public String toString() {
        return "ContinueWatchingPosition(positionMs=" + positionMs + ", durationMs=" + durationMs + ")";
    }
}
