package com.yy.myuko.shared.data.review.local

import com.yy.myuko.shared.data.video.local.DetailFirstFrameSnapshots
import com.yy.myuko.shared.data.video.local.ReviewOverviewFirstFrame
import com.yy.myuko.shared.domain.review.ReviewOverviewSnapshot
import com.yy.myuko.shared.domain.review.model.ReviewSummary

/**
 * The review overview of a video as the detail page's first-frame snapshots keep it, so the review
 * tab shows the last known score and counts before the network answers. The own review itself is
 * not kept.
 */
class DetailReviewOverviewSnapshots(private val snapshots: DetailFirstFrameSnapshots) {
    /** The owner (account) snapshots are written for now. */
    fun currentOwner(): String? = snapshots.currentOwner()

    fun peek(videoId: String): ReviewOverviewSnapshot? =
        snapshots.peekReviewOverview(videoId)?.let { frame ->
            ReviewOverviewSnapshot(
                summary = ReviewSummary(score = frame.score, ratingCount = frame.ratingCount),
                reviewCount = frame.reviewCount,
                hasRated = frame.hasRated,
                rewardGranted = frame.rewardGranted,
            )
        }

    /** Keeps [overview] for [videoId] under [ownerUid], the owner current when it was requested. */
    fun record(ownerUid: String?, videoId: String, overview: ReviewOverviewSnapshot) =
        snapshots.recordReviewOverviewFor(
            ownerUid,
            videoId,
            ReviewOverviewFirstFrame(
                score = overview.summary.score,
                ratingCount = overview.summary.ratingCount,
                reviewCount = overview.reviewCount,
                hasRated = overview.hasRated || overview.myReview != null,
                rewardGranted = overview.rewardGranted,
            ),
        )
}
