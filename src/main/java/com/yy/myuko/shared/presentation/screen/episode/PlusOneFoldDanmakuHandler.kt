/*
 * Sends a plain white scrolling danmaku for the plus-one fold action and reports the outcome
 * through the action's callback. The handler checks online interaction and the current selection,
 * then takes the shared send mutex without waiting. It reads the player position on the main
 * dispatcher and calls the send use case. On success it dispatches the sent danmaku into state; on
 * failure it shows the error as an effect or a tip.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.freeletics.flowredux2.State
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuType
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.presentation.toast.ToastMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlusOneFoldDanmakuHandler(
    private val viewModel: EpisodeViewModel,
) {
    suspend operator fun invoke(
        state: State<EpisodeState.Active>,
        action: EpisodeAction.PlusOneFoldDanmaku,
    ) {
        // This stays false on every early return, exception or failed send, so the outer finally
        // reports false unless the Right branch ran.
        var sent = false
        try {
            if (viewModel.interceptUnavailableOnlineInteraction(state.snapshot)) return
            val selection = state.snapshot.selection ?: return
            // Skip when another send is still in flight.
            if (!viewModel.danmakuSendMutex.tryLock()) return
            // This block is entered only after tryLock succeeded, so the unlock in its finally
            // always matches a held lock; the early returns above never reach it.
            try {
                // The same position value goes into both the request and the local UI model, so
                // the danmaku shown locally sits at the time that was sent.
                val position = withContext(Dispatchers.Main) {
                    viewModel.currentPositionMs()
                }
                val result = viewModel.sendDanmakuUseCase(
                    SendDanmakuInput(
                        episodeKey = selection.toEpisodeKey(state.snapshot.videoId),
                        content = action.content,
                        timeMs = position,
                        color = "#FFFFFF",
                        type = DanmakuType.Scroll,
                        fontSize = 25,
                    ),
                )
                when (result) {
                    is Either.Right -> {
                        sent = true
                        viewModel.dispatchAction(
                            EpisodeAction.InternalAddSentDanmaku(
                                viewModel.sentDanmakuUiModel(
                                    id = result.value,
                                    content = action.content,
                                    timeMs = position,
                                    color = "#FFFFFF",
                                    fontSize = 25,
                                    type = DanmakuType.Scroll,
                                    skinId = null,
                                ),
                            ),
                        )
                    }
                    is Either.Left -> {
                        val message = result.value
                        // A coin shortage becomes a dedicated effect carrying the error message;
                        // every other error is mapped to a toast-style player tip.
                        if (message is DanmakuError.CoinInsufficient) {
                            viewModel.poseEffect(
                                EpisodeEffect.ShowDanmakuCoinInsufficient(
                                    message.message,
                                ),
                            )
                        } else {
                            viewModel.playerTips.showDanmakuTip(ToastMessage.map(message.message))
                        }
                    }
                }
            } finally {
                viewModel.danmakuSendMutex.unlock()
            }
        } finally {
            action.onResult(sent)
        }
    }
}
