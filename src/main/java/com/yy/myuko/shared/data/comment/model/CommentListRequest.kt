/*
 * Asks for one page of an episode's comments, defaulting to page 1, ten items, sorted "hot".
 */
package com.yy.myuko.shared.data.comment.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentListRequest(
    val videoId: String,
    val episodeNum: Int,
    val pageIndex: Int = 1,
    val pageSize: Int = 10,
    val sortBy: String = "hot",
)
