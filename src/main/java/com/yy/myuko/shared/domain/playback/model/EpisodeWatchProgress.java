/*
 * Immutable snapshot of playback in one episode: the video id, the episode number, the position
 * and duration in milliseconds, and an updatedAt stamp. The watch status is not stored. getStatus
 * derives it on each call from position and duration, so it always matches those two values and
 * plays no part in equals or hashCode. All five stored fields take part in equality, so two
 * snapshots at the same position with different updatedAt values are unequal.
 */
package com.yy.myuko.shared.domain.playback.model;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class EpisodeWatchProgress {
    /**
     * The three leading longs are positional, with positionMs before durationMs. Swapping those
     * two still compiles but changes the status that getStatus derives.
     */
    public EpisodeWatchProgress(long videoId, int episodeNum, long positionMs, long durationMs, long updatedAt) {
        this.videoId = videoId;
        this.episodeNum = episodeNum;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.updatedAt = updatedAt;
    }

    private final long videoId;
    private final int episodeNum;
    private final long positionMs;
    private final long durationMs;
    private final long updatedAt;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EpisodeWatchProgress)) return false;

        EpisodeWatchProgress that = (EpisodeWatchProgress) other;
        if (this.videoId != that.videoId) return false;
        if (this.episodeNum != that.episodeNum) return false;
        if (this.positionMs != that.positionMs) return false;
        if (this.durationMs != that.durationMs) return false;
        return this.updatedAt == that.updatedAt;
    }

    @Override
    public int hashCode() {
        // Combines the five fields in declaration order with the multiply-by-31 scheme.
        // Long.hashCode folds each 64-bit value into an int before it is mixed in.
        int result = Long.hashCode(this.videoId);
        result = 31 * result + Integer.hashCode(this.episodeNum);
        result = 31 * result + Long.hashCode(this.positionMs);
        result = 31 * result + Long.hashCode(this.durationMs);
        result = 31 * result + Long.hashCode(this.updatedAt);
        return result;
    }

    @Override
    public String toString() {
        return "EpisodeWatchProgress(" +
            "videoId=" + this.videoId + ", " +
            "episodeNum=" + this.episodeNum + ", " +
            "positionMs=" + this.positionMs + ", " +
            "durationMs=" + this.durationMs + ", " +
            "updatedAt=" + this.updatedAt +
            ")";
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final int getEpisodeNum() {
        return this.episodeNum;
    }

    public final long getPositionMs() {
        return this.positionMs;
    }

    /**
     * Computed afresh on every call rather than cached, so repeated calls repeat the
     * EpisodeWatchStatus lookup.
     */
    public final EpisodeWatchStatus getStatus() {
        return EpisodeWatchStatus.Companion.from(this.positionMs, this.durationMs);
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final long getVideoId() {
        return this.videoId;
    }
}
