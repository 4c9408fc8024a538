/*
 * Comment configuration payload; fields missing from JSON default to enabled with "video" display
 * mode.
 */
package com.yy.myuko.shared.data.comment.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentConfigApiData(
    val enabled: Boolean = true,
    val displayMode: String = "video",
)
