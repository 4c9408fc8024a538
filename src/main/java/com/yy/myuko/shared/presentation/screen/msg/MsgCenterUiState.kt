/*
 * Immutable UI state for the message center. Its derived properties are recomputed from
 * dynamicSessions and error on each read.
 */
package com.yy.myuko.shared.presentation.screen.msg

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.notice.model.Notice
import com.yy.myuko.shared.domain.notification.model.SessionOverview

@Stable
data class MsgCenterUiState(
    val gridSessions: List<SessionOverview> = emptyList(),
    val dynamicSessions: List<SessionOverview> = emptyList(),
    val error: String? = null,
    val showCacheRefreshError: Boolean = false,
    val platformNotice: Notice? = null,
    val hasUnreadPlatformNotice: Boolean = false,
) {
    /**
     * These two split dynamicSessions by the "feedback" session id. find keeps only the first match.
     */
    val dynamicWithoutFeedback: List<SessionOverview>
        get() = dynamicSessions.filter { it.sessionId != "feedback" }

    /**
     * Returns null when no session has the id "feedback".
     */
    val feedbackEntry: SessionOverview?
        get() = dynamicSessions.find { it.sessionId == "feedback" }

    /**
     * An error blanks the page only when there are no dynamic sessions. For example, an error with
     * two cached sessions still shows those sessions, and showLoadError is false.
     */
    val showLoadError: Boolean
        get() = error != null && dynamicSessions.isEmpty()
}
