package com.yy.myuko.shared.presentation.screen.feedback.commit

import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.foundation.widgets.toast.showSucceedIfTrue
import com.yy.myuko.core.ui.foundation.widgets.toast.warning
import com.yy.myuko.shared.domain.feedback.model.FeedbackType
import kotlinx.coroutines.flow.FlowCollector

/**
 * Why the form cannot be sent yet, null when it can: blank content first, then no type chosen.
 */
fun feedbackSubmitBlockReason(type: FeedbackType?, content: CharSequence): String? = when {
    content.isBlank() -> "请输入反馈内容"
    type == null -> FEEDBACK_HINT_SELECT_TYPE
    else -> null
}

/** Shows the feedback effects as toasts and leaves the screen on [FeedbackEffect.NavigateBack]. */
class FeedbackSideEffectCollector(
    private val toaster: Toaster,
    private val onBack: () -> Unit,
) : FlowCollector<FeedbackEffect> {
    override suspend fun emit(value: FeedbackEffect) {
        when (value) {
            is FeedbackEffect.ShowMessage -> toaster.showSucceedIfTrue(value.text, value.succeed)
            is FeedbackEffect.ShowWarning -> toaster.warning(value.text)
            is FeedbackEffect.ShowHint -> toaster.show(value.text)
            FeedbackEffect.NavigateBack -> onBack()
        }
    }
}
