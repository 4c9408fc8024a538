package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.domain.notification.model.NoticeSessionIds.feedbackThreadId
import com.yy.myuko.shared.domain.notification.model.SessionOverview

/** Back from the message centre. */
internal class MsgBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/**
 * A session of the message centre: the fixed grid opens replies, likes, subscription updates and
 * system notices; a feedback session opens its thread, or the feedback list without one; any
 * other session opens the system notices.
 */
internal class MsgSessionClickAction(private val navigator: MyukoNavigator) : (SessionOverview) -> Unit {
    override fun invoke(session: SessionOverview) {
        val id = session.sessionId
        val threadId = id.feedbackThreadId()
        navigator.navigate(
            when {
                id == "reply" -> InteractionRouter
                id == "like" -> LikeListRouter
                id == "subscribe" -> SubscriptionRouter
                threadId != null -> FeedbackDetailRouter(threadId)
                id == "feedback" -> FeedbackListRouter
                else -> NotificationRouter
            },
        )
    }
}

/** The platform notice entry of the message centre. */
internal class MsgPlatformNoticeClickAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(PlatformNoticeListRouter)
    }
}
