package com.yy.myuko.shared.domain.notice.model

import kotlinx.serialization.Serializable

/** 公告正文类型：纯文本或其他（按 HTML 处理）。 */
@Serializable
enum class NoticeContentType { Text, Other }
