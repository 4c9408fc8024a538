package com.yy.myuko.shared.domain.notification.model

/** 固定面板会话 ID 常量与判定助手。固定面板占 4 格。 */
object NoticeSessionIds {
    val FixedGrid = listOf("reply", "like", "subscribe", "system")

    /** feedback.* 型，如 `feedback.fb-7xk3` */
    fun String.isFeedbackDialog(): Boolean = startsWith("feedback.")

    /**
     * Exact, case-sensitive match; feedback.* IDs never match here, so both helpers never hold at
     * once.
     */
    fun String.isFixedGrid(): Boolean = this in FixedGrid

    /** 会话 ID → 反馈 threadId（非 feedback 型返回 null） */
    fun String.feedbackThreadId(): String? =
        if (isFeedbackDialog()) removePrefix("feedback.").takeIf { it.isNotEmpty() } else null
}
