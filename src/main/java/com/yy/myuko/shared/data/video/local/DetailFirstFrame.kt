package com.yy.myuko.shared.data.video.local

import com.yy.myuko.shared.domain.video.DetailPageSnapshot
import kotlinx.serialization.Serializable

/** The review tab's overview as last seen: score, counts and the account's own flags. */
@Serializable
data class ReviewOverviewFirstFrame(
    val score: Double? = null,
    val ratingCount: Int = 0,
    val reviewCount: Int = 0,
    val hasRated: Boolean = false,
    val rewardGranted: Boolean = false,
)

/**
 * Facts about one video that the detail page can show before the network answers: engagement
 * counts, the last watched episode and the review overview. Unknown values stay null.
 */
@Serializable
data class DetailFirstFrameSnapshot(
    val likes: Int? = null,
    val favorites: Int? = null,
    val commentTotal: Int? = null,
    val reviewCount: Int? = null,
    val lastEpisodePlayerCode: String? = null,
    val lastEpisodeName: String? = null,
    val lastEpisodePosition: Int? = null,
    val reviewOverview: ReviewOverviewFirstFrame? = null,
)

/** The detail page's first frame: the cached page (detail and episode list) and the kept numbers. */
data class DetailFirstFrame(
    val videoId: String,
    val page: DetailPageSnapshot?,
    val numbers: DetailFirstFrameSnapshot?,
) {
    val likeCount: Int? get() = numbers?.likes

    val favoriteCount: Int? get() = numbers?.favorites
}
