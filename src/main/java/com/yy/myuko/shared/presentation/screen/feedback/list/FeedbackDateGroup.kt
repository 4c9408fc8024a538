package com.yy.myuko.shared.presentation.screen.feedback.list

import com.yy.myuko.shared.domain.feedback.model.FeedbackRecord

// 按日期分组的反馈记录：分组标签与该组内的记录
internal data class FeedbackDateGroup(
    val label: String,
    val items: List<FeedbackRecord>,
)
