package com.yy.myuko.shared.presentation.screen.feedback.commit

import com.yy.myuko.shared.domain.feedback.model.FeedbackType

/** What the feedback form asks of its view model. */
sealed interface FeedbackAction {
    data class SelectType(val type: FeedbackType) : FeedbackAction

    data class UpdateContent(val text: String) : FeedbackAction

    data object Submit : FeedbackAction
}
