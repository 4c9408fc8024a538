/*
 * Records an optimistic comment like still awaiting the server, alongside the pre-tap baseline.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import kotlin.ranges.coerceAtLeast

internal data class PendingCommentLike(
    val liked: Boolean,
    val session: AccountSessionSnapshot,
    val videoId: String,
    val baselineVoteStatus: Int,
    val baselineLiked: Boolean,
    val baselineCount: Long,
    // Latest server values seen while the like is pending.
    val serverLiked: Boolean? = null,
    val serverVoteStatus: Int? = null,
    val serverLikeCount: Long? = null,
) {
    /**
     * Replaces the baseline's own like with the requested one. For example, baselineCount 5 with
     * baselineLiked true gives 4 for false and 5 for true. The result is floored at zero.
     */
    fun likeCountFor(liked: Boolean): Long = (baselineCount + (if (liked) 1L else 0L) - (if (baselineLiked) 1L else 0L)).coerceAtLeast(0L)
}
