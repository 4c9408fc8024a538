/*
 * Immutable pair of a double score and a long count, equal only when both fields match.
 */
package com.yy.myuko.shared.domain.video.usecase;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class VideoDetailScore {
    private final double score;
    private final long scoreCount;

    /**
     * No range check is made, so a nonzero score with a zero count, or negative values, are stored
     * as given.
     */
    public VideoDetailScore(double score, long scoreCount) {
        this.score = score;
        this.scoreCount = scoreCount;
    }

    public final double getScore() { return score; }

    public final long getScoreCount() { return scoreCount; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VideoDetailScore)) return false;
        VideoDetailScore that = (VideoDetailScore) o;
        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0.
        if (Double.compare(score, that.score) != 0) return false;
        if (scoreCount != that.scoreCount) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Double.hashCode treats NaN, 0.0 and -0.0 the same way Double.compare does, so equal
        // objects always share a hash.
        int result = Double.hashCode(score);
        return 31 * result + Long.hashCode(scoreCount);
    }

    @Override
    public String toString() {
        return "VideoDetailScore(score=" + score + ", scoreCount=" + scoreCount + ")";
    }
}
