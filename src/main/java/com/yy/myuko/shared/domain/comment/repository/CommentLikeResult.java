/*
 * Immutable pair of an integer vote status and a long like count. Value-based equality, hashing
 * and text form are all built from both fields, so equal results compare and hash the same.
 */
package com.yy.myuko.shared.domain.comment.repository;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class CommentLikeResult {
    /**
     * The status is kept as a raw int, and this class gives no meaning to any particular value.
     */
    private final int voteStatus;
    private final long likeCount;

    public CommentLikeResult(int voteStatus, long likeCount) {
        this.voteStatus = voteStatus;
        this.likeCount = likeCount;
    }

    public final int getVoteStatus() {
        return this.voteStatus;
    }

    public final long getLikeCount() {
        return this.likeCount;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CommentLikeResult)) {
            return false;
        }
        CommentLikeResult commentLikeResult = (CommentLikeResult) other;
        if (this.voteStatus != commentLikeResult.voteStatus) {
            return false;
        }
        return this.likeCount == commentLikeResult.likeCount;
    }

    public int hashCode() {
        // For example, status 1 and count 10 hash to 1*31 + 10 = 41. Long.hashCode folds the high
        // and low 32 bits, so large counts still affect the hash.
        return (Integer.hashCode(this.voteStatus) * 31) + Long.hashCode(this.likeCount);
    }

    public String toString() {
        return "CommentLikeResult(voteStatus=" + this.voteStatus + ", likeCount=" + this.likeCount + ")";
    }
}
