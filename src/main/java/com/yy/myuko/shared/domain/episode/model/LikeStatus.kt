/*
 * Holds a like flag and a count that defaults to zero.
 */
package com.yy.myuko.shared.domain.episode.model

data class LikeStatus(
    val isLiked: Boolean,
    val likeCount: Long = 0L,
)
