package com.yy.myuko.shared.presentation.screen.interaction

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload

/** 「获赞消息」页状态。 */
@Stable
data class LikeUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val messages: List<Notice<NoticePayload.Like>> = emptyList(),
)
