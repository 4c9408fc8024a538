package com.yy.myuko.shared.domain.feedback.model

/** 反馈类型：接口 id 与展示名。 */
data class FeedbackType(
    val id: Int,
    val name: String,
)
