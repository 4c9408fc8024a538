/*
 * Pairs an episode number with its like flag and like count.
 */
package com.yy.myuko.shared.domain.episode.model

data class EpisodeItemLikeStatus(
    val episodeNum: Int,
    val isLiked: Boolean,
    val likeCount: Int,
    /** false 表示点赞态未知，true 表示点赞态可信。 */
    val isLikedKnown: Boolean = true,
)
