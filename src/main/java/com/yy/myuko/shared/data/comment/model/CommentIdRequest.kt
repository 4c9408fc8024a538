/*
 * Serializable request body carrying one comment id, visible only within this module.
 */
package com.yy.myuko.shared.data.comment.model

import kotlinx.serialization.Serializable

@Serializable
internal data class CommentIdRequest(
    val commentId: String,
)
