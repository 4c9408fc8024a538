/*
 * One-off effects emitted for the feedback submission UI to act on, apart from its persistent
 * state.
 */
package com.yy.myuko.shared.presentation.screen.feedback.commit

sealed interface FeedbackEffect {
    data class ShowMessage(val text: String, val succeed: Boolean) : FeedbackEffect
    data class ShowWarning(val text: String) : FeedbackEffect
    data class ShowHint(val text: String) : FeedbackEffect
    data object NavigateBack : FeedbackEffect
}
