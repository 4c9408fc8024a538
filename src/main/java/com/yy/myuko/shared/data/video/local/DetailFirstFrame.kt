package com.yy.myuko.shared.data.video.local

import com.yy.myuko.shared.domain.video.DetailPageSnapshot
import kotlinx.serialization.Serializable

/**
 * The figures a detail page recorded for a video (engagement counts, comment and review totals,
 * the last episode watched, the review overview), kept per account so the next visit can show them
 * on its first frame.
 */
@Serializable
data class DetailFirstFrameSnapshot(
    val likes: Int = 0,
    val favorites: Int = 0,
    val commentTotal: Int = 0,
    val reviewCount: Int = 0,
    val lastEpisodePlayerCode: String? = null,
    val lastEpisodeName: String? = null,
    val lastEpisodePosition: Int? = null,
    val reviewOverview: ReviewOverviewFirstFrame? = null,
)

/** What a detail page can show before the network answers: the kept detail page and the recorded figures; either may be missing. */
data class DetailFirstFrame(
    val videoId: String,
    val page: DetailPageSnapshot?,
    val numbers: DetailFirstFrameSnapshot?,
) {
    val likeCount: Int? get() = numbers?.likes
    val favoriteCount: Int? get() = numbers?.favorites
}
