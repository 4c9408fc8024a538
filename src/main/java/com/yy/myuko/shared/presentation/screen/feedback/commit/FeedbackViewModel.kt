/*
 * Drives a feedback form: on creation it loads the feedback types into state in the background,
 * then routes type selection, text edits and submit actions to state updates or to a submission. A
 * submit first requires a logged-in user, otherwise it opens the login overlay. Next it checks the
 * chosen type and content with feedbackSubmitBlockReason, and only a valid form is sent through
 * the submit use case. Results come back as state changes plus one-shot effects for messages,
 * hints and navigation.
 */
package com.yy.myuko.shared.presentation.screen.feedback.commit

import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.feedback.model.FeedbackContext
import com.yy.myuko.shared.domain.feedback.model.SubmitFeedbackInput
import com.yy.myuko.shared.domain.feedback.usecase.GetFeedbackTypesUseCase
import com.yy.myuko.shared.domain.feedback.usecase.SubmitFeedbackUseCase
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Fallback hint shown when submit is blocked without a specific reason, which happens when no type
 * is selected.
 */
const val FEEDBACK_HINT_SELECT_TYPE: String = "请选择反馈类型"

/**
 * Each argument is optional. Null values are sent as empty strings, or as 0 for episodeNum.
 */
class FeedbackViewModel(
    private val source: String? = null,
    private val videoId: String? = null,
    private val sourcePage: String? = null,
    private val episodeNum: Int? = null,
    private val episodeName: String? = null,
    private val playerCode: String? = null
) : AbsMviViewModel<
    FeedbackUiState,
    Any,
    FeedbackEffect
    >(),
    KoinComponent {
    // Resolved from Koin on first access, not at construction.
    private val getTypesUseCase: GetFeedbackTypesUseCase by inject()
    private val submitUseCase: SubmitFeedbackUseCase by inject()
    private val authRepository: AuthRepository by inject()
    private val loginOverlay: LoginOverlay by inject()

    override val initialState: FeedbackUiState = FeedbackUiState()

    init {
        loadTypes()

        // Handlers are stored under the action's class, so assigning the same class again replaces
        // the earlier handler.
        actionHandlers[FeedbackAction.SelectType::class] = { action: FeedbackAction.SelectType ->
            updateState { it.copy(selectedType = action.type) }
        }

        actionHandlers[FeedbackAction.UpdateContent::class] = { action: FeedbackAction.UpdateContent ->
            updateState { it.copy(content = action.text) }
        }

        actionHandlers[FeedbackAction.Submit::class] = { _: FeedbackAction.Submit ->
            submit()
        }
    }

    // Returns null when none of the playback details were provided.
    private fun buildContext(): FeedbackContext? {
        // An episodeNum of 0 counts as absent, like null. Example: only episodeNum = 3 gives a
        // context with empty videoId, playerCode and episodeName and episodeNum 3.
        val hasAny =
            !videoId.isNullOrEmpty() ||
                !episodeName.isNullOrEmpty() ||
                !playerCode.isNullOrEmpty() ||
                (episodeNum ?: 0) != 0
        if (!hasAny) return null
        return FeedbackContext(
            videoId = videoId ?: "",
            playerCode = playerCode ?: "",
            episodeNum = episodeNum ?: 0,
            episodeName = episodeName ?: ""
        )
    }

    // Read from the repository on every access rather than cached, so it reflects the current
    // login.
    private val isLoggedIn: Boolean
        get() = authRepository.loginState.value is LoginState.LoggedIn

    private fun loadTypes() {
        backgroundScope.launch {
            // On failure, types keeps its initial value and no message is shown.
            getTypesUseCase().onRight { types ->
                updateState { it.copy(types = types) }
            }
        }
    }

    private fun submit() {
        if (!isLoggedIn) {
            loginOverlay.show(LoginEvent.Generic("登录一下就能用啦～"))
            return
        }
        // The state is captured once here, so the coroutine sends this content even if the user
        // edits the text afterwards.
        val currentState = state.value
        val selectedType = currentState.selectedType
        val blockReason = feedbackSubmitBlockReason(selectedType, currentState.content)
        // Both checks are needed because blockReason can be null while no type is chosen.
        if (selectedType != null && blockReason == null) {
            // Set before the coroutine starts and cleared on both the success path and the failure
            // path.
            updateState { it.copy(isSubmitting = true) }
            backgroundScope.launch {
                val input = SubmitFeedbackInput(
                    type = selectedType.id,
                    content = currentState.content,
                    source = source ?: "",
                    sourcePage = sourcePage ?: "",
                    context = buildContext()
                )
                submitUseCase(input)
                    .onRight {
                        updateState { it.copy(isSubmitting = false, isSubmitted = true) }
                        // Posted before NavigateBack so the message is emitted first. The flag is
                        // true here and false on failure.
                        poseEffect(FeedbackEffect.ShowMessage("感谢您的反馈，我们将尽快处理", true))
                        poseEffect(FeedbackEffect.NavigateBack)
                    }.onLeft { error ->
                        updateState { it.copy(isSubmitting = false) }
                        // The failure's own message is shown to the user unchanged.
                        poseEffect(FeedbackEffect.ShowMessage(error.message, false))
                    }
            }
        } else {
            val messageToShow = blockReason ?: FEEDBACK_HINT_SELECT_TYPE
            poseEffect(FeedbackEffect.ShowHint(messageToShow))
        }
    }

    companion object
}
