/*
 * Holds one feedback entry as read from JSON.
 */
package com.yy.myuko.shared.data.feedback.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty, zero, false or null.
 */
@Serializable
data class FeedbackApiItem(
    val id: String = "",
    val typeId: Int = 0,
    val typeName: String = "",
    val content: String = "",
    val status: Int = 0,
    val hasUnreadReply: Boolean = false,
    val replyCount: Int = 0,
    val lastReplyAt: Long? = null,
    val createdAt: Long = 0L,
)
