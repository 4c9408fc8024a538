/*
 * Room entity for table episode_watch_state that stores one immutable row per video and episode,
 * keyed by the composite primary key (videoId, episodeNum), with the last playback position, the
 * episode duration and the update time. The extra index on videoId speeds up queries that select
 * every episode of one video. Every field is final and set only in the constructor, and equals,
 * hashCode and toString cover all five fields.
 */
package com.yy.myuko.shared.data.playback.model;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.Entity;
import androidx.room.Index;

/**
 * 分集观看状态。
 *
 * @property videoId 视频 ID。
 * @property episodeNum 分集序号。
 * @property positionMs 最近观看进度，单位毫秒。
 * @property durationMs 当前分集总时长，单位毫秒。
 * @property updatedAt 记录更新时间，使用 epoch millis。
 */
@StabilityInferred(parameters = 1)
@Entity(
    tableName = "episode_watch_state",
    primaryKeys = {"videoId", "episodeNum"},
    indices = @Index("videoId")
)
public final class EpisodeWatchStateEntity {
    private final long videoId;
    private final int episodeNum;
    private final long positionMs;
    private final long durationMs;
    private final long updatedAt;

    // Values are stored as given, and no check relates positionMs to durationMs or rejects
    // negative values.
    public EpisodeWatchStateEntity(long videoId, int episodeNum, long positionMs, long durationMs, long updatedAt) {
        this.videoId = videoId;
        this.episodeNum = episodeNum;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.updatedAt = updatedAt;
    }

    public final long getVideoId() {
        return videoId;
    }

    public final int getEpisodeNum() {
        return episodeNum;
    }

    public final long getPositionMs() {
        return positionMs;
    }

    public final long getDurationMs() {
        return durationMs;
    }

    public final long getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EpisodeWatchStateEntity)) {
            return false;
        }
        EpisodeWatchStateEntity other = (EpisodeWatchStateEntity) o;
        // Equality compares all five fields, so two rows with the same key but different progress
        // or timestamps are not equal.
        return videoId == other.videoId
                && episodeNum == other.episodeNum
                && positionMs == other.positionMs
                && durationMs == other.durationMs
                && updatedAt == other.updatedAt;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields in the same order with the multiplier 31, so objects that
        // are equal under equals get equal hash codes.
        return (((Long.hashCode(videoId) * 31 + Integer.hashCode(episodeNum)) * 31 + Long.hashCode(positionMs)) * 31
                + Long.hashCode(durationMs)) * 31 + Long.hashCode(updatedAt);
    }

    @Override
    public String toString() {
        return "EpisodeWatchStateEntity(videoId=" + videoId + ", episodeNum=" + episodeNum + ", positionMs="
                + positionMs + ", durationMs=" + durationMs + ", updatedAt=" + updatedAt + ")";
    }
}
