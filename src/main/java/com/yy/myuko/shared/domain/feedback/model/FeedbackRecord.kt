/*
 * Holds the same fields as FeedbackMeta plus reply state: an unread flag, a reply count and a
 * nullable last reply time.
 */
package com.yy.myuko.shared.domain.feedback.model

data class FeedbackRecord(
    val id: String,
    val typeId: Int,
    val typeName: String,
    val content: String,
    val status: FeedbackStatus,
    val hasUnreadReply: Boolean,
    val replyCount: Int,
    val lastReplyAt: Long?,
    val createdAt: Long,
)
