package com.yy.myuko.shared.presentation.screen.feedback.detail

import androidx.compose.foundation.lazy.LazyListState
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.shared.domain.feedback.model.FeedbackReplyListResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** What the feedback detail screen asks of its view model. */
sealed interface FeedbackDetailAction {
    data object LoadMore : FeedbackDetailAction
    data object Retry : FeedbackDetailAction
    data object Foreground : FeedbackDetailAction
    data class SendReply(val content: String) : FeedbackDetailAction
}

/** One-off effects of the feedback detail screen. */
sealed interface FeedbackDetailEffect {
    data class ShowMessage(val message: String) : FeedbackDetailEffect
    data object ScrollToLatest : FeedbackDetailEffect
}

/** Shows messages as toasts; ScrollToLatest moves the reversed list to its first item, the newest reply. */
class FeedbackDetailSideEffectCollector(
    private val toaster: Toaster,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : FlowCollector<FeedbackDetailEffect> {
    override suspend fun emit(value: FeedbackDetailEffect) {
        when (value) {
            is FeedbackDetailEffect.ShowMessage -> toaster.show(value.message)
            FeedbackDetailEffect.ScrollToLatest -> scope.launch { listState.animateScrollToItem(0) }
        }
    }
}

/**
 * Takes the latest page (page 1) into [state]: its replies merged by id with those shown, its
 * origin when it has one, and its page count; the loaded page index stays.
 */
internal fun withLatestPage(state: FeedbackDetailUiState, result: FeedbackReplyListResult): FeedbackDetailUiState =
    state.copy(
        originalFeedback = result.originalFeedback ?: state.originalFeedback,
        replies = FeedbackDetailViewModel.mergeLatestPage(state.replies, result.replies),
        totalPages = result.totalPages,
    )
