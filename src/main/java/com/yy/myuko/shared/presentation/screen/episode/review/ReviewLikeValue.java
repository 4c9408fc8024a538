/*
 * Immutable value pairing a review's liked flag with its like count; two instances are equal only
 * when both fields match, so a change in either one is visible to equals and hashCode.
 */
package com.yy.myuko.shared.presentation.screen.episode.review;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class ReviewLikeValue {
    private final boolean isLiked;
    private final long likeCount;

    public ReviewLikeValue(boolean isLiked, long likeCount) {
        this.isLiked = isLiked;
        this.likeCount = likeCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReviewLikeValue)) return false;
        ReviewLikeValue rhs = (ReviewLikeValue) o;
        if (this.isLiked != rhs.isLiked) return false;
        if (this.likeCount != rhs.likeCount) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(this.isLiked);
        // The count is folded in with the usual 31 multiplier; for example, liked=true hashes to
        // 1231, so a count of 5 gives 1231*31+5 = 38166.
        result = result * 31 + Long.hashCode(this.likeCount);
        return result;
    }

    @Override
    public String toString() {
        return "ReviewLikeValue(isLiked=" + this.isLiked + ", likeCount=" + this.likeCount + ")";
    }
}
