/*
 * Holds the result of creating a comment; defaults let absent JSON fields still decode.
 */
package com.yy.myuko.shared.data.comment.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCommentApiData(
    val success: Boolean = true,
    val message: String = "",
    val comment: CommentApiItem = CommentApiItem(),
)
