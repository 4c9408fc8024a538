/*
 * Groups typed notices with their session context, a Long total count and an Int page count.
 */
package com.yy.myuko.shared.domain.notification.model

data class MessageListResult<T : NoticePayload>(
    val context: SessionContext,
    val messages: List<Notice<T>>,
    val totalCount: Long,
    val totalPages: Int,
)
