/*
 * Describes one feedback entry's type, content, status and creation time, without reply data.
 */
package com.yy.myuko.shared.domain.feedback.model

data class FeedbackMeta(
    val id: String,
    val typeId: Int,
    val typeName: String,
    val content: String,
    val status: FeedbackStatus,
    val createdAt: Long,
)
