/*
 * Serializable comment reference with deletion and like flags, both false when absent.
 */
package com.yy.myuko.shared.data.notification.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentRefApi(
    val id: String = "",
    val text: String = "",
    val isDeleted: Boolean = false,
    val isLiked: Boolean = false
)
