package com.yy.myuko.shared.domain.notification.model

/** 反馈会话的回复状态：是否已回复及展示文案。 */
data class ReplyStatus(
    val replied: Boolean = false,
    val label: String = "",
)
