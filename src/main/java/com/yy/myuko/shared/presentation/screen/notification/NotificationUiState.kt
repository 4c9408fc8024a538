/*
 * Holds the state the notification screen draws: loading and error flags for the boundary, the
 * notice list and the refresh flag. It starts loading with no messages.
 */
package com.yy.myuko.shared.presentation.screen.notification

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload

@Stable
data class NotificationUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val messages: List<Notice<NoticePayload.System>> = emptyList(),
    val isRefreshing: Boolean = false
)
