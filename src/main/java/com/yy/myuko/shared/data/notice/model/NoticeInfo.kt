package com.yy.myuko.shared.data.notice.model

import kotlinx.serialization.Serializable

/** 公告列表中的一条；isRead 为 1 表示已读，contentType 为 "text" 表示纯文本。 */
@Serializable
data class NoticeInfo(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val contentType: String = "",
    val status: Int = 0,
    val effectiveTime: String = "",
    val noticeType: Int = 0,
    val isRead: Int = 0,
)
