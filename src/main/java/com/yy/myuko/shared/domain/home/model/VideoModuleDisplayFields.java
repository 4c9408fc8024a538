/*
 * Immutable value holding four display flags: title, episode, badge and rank. Equality, hashing
 * and the text form all use these four fields in the same order, so two instances built with the
 * same flags are interchangeable in comparisons or as map keys.
 */
package com.yy.myuko.shared.domain.home.model;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class VideoModuleDisplayFields {
    public final boolean getBadge() {
        return this.badge;
    }

    public final boolean getEpisode() {
        return this.episode;
    }

    public final boolean getRank() {
        return this.rank;
    }

    public final boolean getTitle() {
        return this.title;
    }

    /**
     * The arguments are four positional booleans in the order title, episode, badge, rank, which
     * differs from the getter order above. Swapping two of them still compiles, so callers must
     * match this order.
     */
    public VideoModuleDisplayFields(boolean title, boolean episode, boolean badge, boolean rank) {
        this.title = title;
        this.episode = episode;
        this.badge = badge;
        this.rank = rank;
    }

    private final boolean title;
    private final boolean episode;
    private final boolean badge;
    private final boolean rank;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VideoModuleDisplayFields)) return false;

        VideoModuleDisplayFields that = (VideoModuleDisplayFields) other;
        if (this.title != that.title) return false;
        if (this.episode != that.episode) return false;
        if (this.badge != that.badge) return false;
        return this.rank == that.rank;
    }

    @Override
    public int hashCode() {
        // Folds the flags with the multiply-by-31 scheme, starting from title. A new field must be
        // added both here and in equals so that equal objects keep equal hashes.
        int result = Boolean.hashCode(this.title);
        result = 31 * result + Boolean.hashCode(this.episode);
        result = 31 * result + Boolean.hashCode(this.badge);
        result = 31 * result + Boolean.hashCode(this.rank);
        return result;
    }

    @Override
    public String toString() {
        return "VideoModuleDisplayFields(" +
            "title=" + this.title + ", " +
            "episode=" + this.episode + ", " +
            "badge=" + this.badge + ", " +
            "rank=" + this.rank +
            ")";
    }
}
