package com.yy.myuko.shared.domain.notice.model

import kotlinx.serialization.Serializable

/** 平台公告。 */
@Serializable
data class Notice(
    val id: String,
    val title: String,
    val content: String,
    val contentType: NoticeContentType,
    val status: Int,
    val effectiveTime: String,
    val noticeType: Int,
    val isRead: Boolean,
)
