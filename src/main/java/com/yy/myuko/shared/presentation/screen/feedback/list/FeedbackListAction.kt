/*
 * Declares the feedback list screen's actions and its one-off message effect as sealed types, so
 * handlers must cover every case.
 */
package com.yy.myuko.shared.presentation.screen.feedback.list

/** 反馈列表页的用户操作。 */
sealed interface FeedbackListAction {
    data object Foreground : FeedbackListAction
    data object LoadMore : FeedbackListAction
    data object Retry : FeedbackListAction
}

/** 反馈列表页的一次性副作用。 */
sealed interface FeedbackListEffect {
    data class ShowMessage(val message: String) : FeedbackListEffect
}
