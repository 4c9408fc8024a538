package com.yy.myuko.shared.presentation.screen.msg

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.notice.model.Notice
import com.yy.myuko.shared.domain.notification.model.SessionOverview

@Stable
data class MsgCenterUiState(
    val grid: List<SessionOverview> = emptyList(),
    val dynamic: List<SessionOverview> = emptyList(),
    val loadError: String? = null,
    val isStale: Boolean = false,
    val platformNotice: Notice? = null,
    val platformNoticeUnread: Boolean = false,
) {
    /**
     * These two split dynamic by the "feedback" session id. find keeps only the first match.
     */
    val dynamicWithoutFeedback: List<SessionOverview>
        get() = dynamic.filter { it.sessionId != "feedback" }

    val feedbackEntry: SessionOverview?
        get() = dynamic.find { it.sessionId == "feedback" }

    /**
     * The error stays hidden while any dynamic item is listed.
     */
    val showLoadError: Boolean
        get() = loadError != null && dynamic.isEmpty()
}
