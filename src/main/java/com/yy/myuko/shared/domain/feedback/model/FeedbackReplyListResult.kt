/*
 * Groups a list of replies with their total count, page count and nullable original feedback.
 */
package com.yy.myuko.shared.domain.feedback.model

data class FeedbackReplyListResult(
    val replies: List<FeedbackReply>,
    val totalCount: Long,
    val totalPages: Int,
    val originalFeedback: FeedbackMeta?,
)
