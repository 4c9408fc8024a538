/*
 * Immutable record of one reply in a feedback thread, holding its sender, content, attached images
 * and creation time.
 */
package com.yy.myuko.shared.domain.feedback.model

data class FeedbackReply(
    val id: String,
    val senderType: FeedbackSenderType,
    val senderName: String,
    val senderAvatar: String,
    val contentType: Int,
    val content: String,
    val images: List<String>,
    val createdAt: Long,
)
