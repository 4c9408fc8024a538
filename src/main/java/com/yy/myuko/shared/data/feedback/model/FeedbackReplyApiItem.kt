/*
 * Holds one reply to a feedback entry, as read or written through kotlinx.serialization.
 */
package com.yy.myuko.shared.data.feedback.model

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults, so contentType becomes 1 and createdAt becomes 0.
 */
@Serializable
data class FeedbackReplyApiItem(
    val id: String = "",
    val feedbackId: String = "",
    val senderType: Int = 0,
    val senderId: String = "",
    val senderName: String = "",
    val senderAvatar: String = "",
    val contentType: Int = 1,
    val content: String = "",
    val images: List<String> = emptyList(),
    val createdAt: Long = 0,
)
