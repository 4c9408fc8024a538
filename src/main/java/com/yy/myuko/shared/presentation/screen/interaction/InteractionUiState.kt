/*
 * Reply-inbox screen state that InteractionViewModel replaces through copy. errorMessage is
 * private, so outside code only reads the derived showLoadError flag.
 */
package com.yy.myuko.shared.presentation.screen.interaction

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload

/** 「互动消息」页状态。 */
@Stable
data class InteractionUiState(
    val isLoading: Boolean = true,
    private val errorMessage: String? = null,
    val messages: List<Notice<NoticePayload.Reply>> = emptyList(),
    /** 当前回复目标。 */
    val replyingTo: Notice<NoticePayload.Reply>? = null,
    val isStale: Boolean = false,
) {
    /**
     * An error that arrives while messages exist shows nothing here; the view model marks such a
     * list stale instead.
     */
    val showLoadError: Boolean get() = errorMessage != null && messages.isEmpty()
}
