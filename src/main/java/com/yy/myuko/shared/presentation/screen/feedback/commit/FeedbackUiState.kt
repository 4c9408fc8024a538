/*
 * Immutable UI state for the feedback form. The defaults describe an empty form with no type
 * selected that is not submitting.
 */
package com.yy.myuko.shared.presentation.screen.feedback.commit

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.feedback.model.FeedbackType

@Stable
data class FeedbackUiState(
    val types: List<FeedbackType> = emptyList(),
    val selectedType: FeedbackType? = null,
    val content: String = "",
    val isSubmitting: Boolean = false,
    val showSuccessDialog: Boolean = false,
    val isSubmitted: Boolean = false,
)
