/*
 * An immutable record of a video id and the time its detail was fetched. Equality, hashing and
 * toString cover both fields.
 */
package com.yy.myuko.shared.data.media.local;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 详情缓存 GC 元数据。
 */
@StabilityInferred(parameters = 1)
public final class DetailGcMeta {
    private final long videoId;

    private final long fetchedAt;

    public DetailGcMeta(final long videoId, final long fetchedAt) {
        this.videoId = videoId;
        this.fetchedAt = fetchedAt;
    }

    public final long getFetchedAt() {
        return this.fetchedAt;
    }

    public final long getVideoId() {
        return this.videoId;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DetailGcMeta)) {
            return false;
        }
        final DetailGcMeta that = (DetailGcMeta) other;
        // Records match only when both id and fetch time agree. The same video fetched at two
        // times gives two distinct values.
        if (this.videoId != that.videoId) {
            return false;
        }
        return this.fetchedAt == that.fetchedAt;
    }

    @Override
    public int hashCode() {
        // Example: videoId 1 with fetchedAt 0 hashes to 1 * 31 + 0 = 31.
        return Long.hashCode(this.videoId) * 31 + Long.hashCode(this.fetchedAt);
    }

    @Override
    public String toString() {
        return "DetailGcMeta(videoId=" + this.videoId + ", fetchedAt=" + this.fetchedAt + ")";
    }
}
