/*
 * Runs a coin pre-check for a pending danmaku input request and turns the outcome into a state
 * change plus effects on the view model. invoke reads the request from the snapshot and drops it
 * if it is stale. Otherwise it calls the coin check use case and folds the Either result into
 * handleCoinCheckError or handleCoinCheckDecision. Both handlers check again, inside mutate, that
 * the same request instance is still current, because state may have changed during the suspending
 * call. Each handler clears the request, and OpenDanmakuInput is posed only on Allow or an
 * Unavailable error.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.danmaku.error.DanmakuCoinCheckError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuCoinCheckDecision
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.guestBlockFallbackMessage

internal class CoinCheckStep(
    private val viewModel: EpisodeViewModel,
) {
    suspend operator fun invoke(state: ChangeableState<EpisodeState.Active>): ChangedState<EpisodeState> {
        // With no pending request there is nothing to check, and the use case is never called.
        val request = state.snapshot.danmakuInputRequest
            ?: return state.noChange()
        // A request that no longer matches the snapshot is cleared without calling the use case.
        if (!request.isCurrentFor(state.snapshot)) {
            return state.mutate { snapshot -> snapshot.clearInputRequest(request) }
        }
        return viewModel.checkDanmakuCoinUseCase().fold(
            ifLeft = { error -> state.mutate { snapshot -> snapshot.handleCoinCheckError(request, error, viewModel) } },
            ifRight = { decision -> state.mutate { snapshot -> snapshot.handleCoinCheckDecision(request, decision, viewModel) } },
        )
    }

    private fun EpisodeState.Active.clearInputRequest(request: DanmakuInputRequest): EpisodeState.Active {
        // The comparison is by identity, so only this exact request instance is cleared; a newer
        // request that replaced it stays in place.
        return if (danmakuInputRequest === request) {
            copy(danmakuInputRequest = null)
        } else {
            this
        }
    }

    private fun EpisodeState.Active.handleCoinCheckError(
        request: DanmakuInputRequest,
        error: DanmakuCoinCheckError,
        viewModel: EpisodeViewModel,
    ): EpisodeState.Active {
        // 仅处理仍是当前的输入请求
        if (danmakuInputRequest !== request || !request.isCurrentFor(this)) return this
        // The request is consumed in every branch below, so a later pass of this step finds
        // nothing to check.
        val next = copy(danmakuInputRequest = null)
        when (error) {
            DanmakuCoinCheckError.UserNotLoggedIn -> {
                // For a guest, pending input tied to this request is cleared before the login
                // overlay is shown.
                viewModel.poseEffect(EpisodeEffect.ClearPendingDanmakuInput(request))
                val shown = viewModel.loginOverlay.show(LoginEvent.Generic(message = "登录状态已失效，请重新登录"))
                viewModel.logger.i { "dmSend coinCheck guest: loginShown=$shown" }
                // The fallback depends on whether the overlay was shown; a null result means no
                // extra message is posed.
                val fallback = guestBlockFallbackMessage(shown)
                if (fallback != null) viewModel.poseEffect(EpisodeEffect.ShowMessage(fallback, false))
            }

            is DanmakuCoinCheckError.Unavailable -> {
                // A temporarily unavailable check does not block the user: input opens anyway and
                // only a warning is logged.
                viewModel.logger.w { "弹幕金币预检暂时不可用，继续打开输入框: ${error.message}" }
                viewModel.poseEffect(EpisodeEffect.OpenDanmakuInput(request))
            }

            is DanmakuCoinCheckError.Failed -> {
                // An explicit rejection keeps input closed and shows the error's message, while
                // the detail goes only to the log.
                viewModel.logger.w { "弹幕金币预检被拒绝，不打开输入框: ${error.detail}" }
                viewModel.poseEffect(EpisodeEffect.ShowDanmakuCoinCheckFailure(request = request, message = error.message))
            }
        }
        return next
    }

    private fun EpisodeState.Active.handleCoinCheckDecision(
        request: DanmakuInputRequest,
        decision: DanmakuCoinCheckDecision,
        viewModel: EpisodeViewModel,
    ): EpisodeState.Active {
        if (danmakuInputRequest !== request || !request.isCurrentFor(this)) return this
        val next = copy(danmakuInputRequest = null)
        when (decision) {
            DanmakuCoinCheckDecision.Allow -> {
                viewModel.poseEffect(EpisodeEffect.OpenDanmakuInput(request))
            }

            is DanmakuCoinCheckDecision.Insufficient -> {
                // The threshold is put into the text, so a threshold of 10 gives a message that
                // begins 金币不足10.
                viewModel.poseEffect(
                    EpisodeEffect.ShowDanmakuCoinCheckInsufficient(
                        request = request,
                        message = "金币不足${decision.threshold}，可前往任务中心获取",
                    ),
                )
            }
        }
        return next
    }
}
