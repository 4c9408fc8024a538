/*
 * Turns each queued ChallengeEvent into a captcha dialog backed by its own state machine, then
 * reports the end state once through onComplete. User actions flow from the dialog into the
 * machine as CaptchaAction values, and the machine's state flow decides what is drawn.
 */
package com.yy.myuko.shared.domain.challenge

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.yy.myuko.core.ui.foundation.overlay.QueueOverlay
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.shared.domain.challenge.usecase.GenerateCaptchaUseCase
import com.yy.myuko.shared.domain.challenge.usecase.VerifyCaptchaUseCase
import com.yy.myuko.shared.presentation.widget.SliderCaptchaDialog

/**
 * Answers a server challenge with the slider captcha: each [ChallengeEvent] runs a
 * [CaptchaStateMachine] from Loading; a passed captcha completes with its token, an expired one
 * with [ChallengeResult.Expired], a closed one (or a timeout) with [ChallengeResult.Cancelled].
 */
class ChallengeOverlay(
    private val generateCaptchaUseCase: GenerateCaptchaUseCase,
    private val verifyCaptchaUseCase: VerifyCaptchaUseCase,
) : QueueOverlay<ChallengeEvent, ChallengeResult>() {
    /**
     * A timed-out challenge counts the same as one the user closed.
     */
    override val timeoutResult: ChallengeResult = ChallengeResult.Cancelled

    @Composable
    override fun Overlay(event: ChallengeEvent, onComplete: (ChallengeResult) -> Unit) {
        // Compose cancels this scope when the overlay leaves composition, taking the launched
        // machine with it.
        val scope = rememberCoroutineScope()
        // Keyed on event: a new challenge gets a new machine, while recompositions reuse the
        // running one.
        val machine = remember(event) {
            CaptchaStateMachine(
                initializeState = CaptchaUiState.Loading(event.challengeId),
                generateCaptchaUseCase = generateCaptchaUseCase,
                verifyCaptchaUseCase = verifyCaptchaUseCase,
                onMessage = { Toaster.show(it) },
            ).launchIn(scope)
        }
        val state by machine.state.collectAsState()
        // Loading draws nothing; each end state reports inside a LaunchedEffect keyed on that
        // state, so recomposing does not call onComplete again.
        when (val current = state) {
            is CaptchaUiState.ShowingChallenge -> SliderCaptchaDialog(
                state = current,
                onDismiss = { machine.dispatchAction(CaptchaAction.Close) },
                onSubmit = { captchaId, x -> machine.dispatchAction(CaptchaAction.SubmitPosition(captchaId, x)) },
            )
            is CaptchaUiState.Succeed -> LaunchedEffect(current) { onComplete(ChallengeResult.Success(current.challengeToken)) }
            CaptchaUiState.Expired -> LaunchedEffect(current) { onComplete(ChallengeResult.Expired) }
            // Idle maps to Cancelled.
            CaptchaUiState.Idle -> LaunchedEffect(current) { onComplete(ChallengeResult.Cancelled) }
            is CaptchaUiState.Loading -> Unit
        }
    }
}
