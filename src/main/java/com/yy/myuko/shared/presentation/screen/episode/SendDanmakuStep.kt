/*
 * Sends one danmaku for the current episode selection and reports the result through the view
 * model. invoke first applies its guards: online interaction, a present selection, the skin gate
 * and the send mutex. It then dispatches a start action, reads the player position on the main
 * dispatcher, builds SendDanmakuInput and sends through sendDanmakuWithEffectFallback. On success
 * it shows a toast and dispatches the sent danmaku for local display; on failure it calls
 * handleSendError. Once the lock is held, the finally block always unlocks and dispatches a finish
 * action that carries whether the send succeeded.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastConfig
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastPosition
import com.yy.myuko.core.ui.foundation.widgets.toast.succeed
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.sendDanmakuWithEffectFallback
import com.yy.myuko.shared.presentation.toast.ToastMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendDanmakuStep(
    private val viewModel: EpisodeViewModel,
) {
    suspend operator fun invoke(
        state: State<EpisodeState.Active>,
        action: EpisodeAction.SendDanmaku,
    ) {
        // When online interaction is intercepted the method returns before anything is dispatched
        // or locked.
        if (viewModel.interceptUnavailableOnlineInteraction(snapshot = state.snapshot, operation = "dmSend send")) return
        val selection = state.snapshot.selection ?: return
        // 发送前皮肤闸门不通过则清掉所选皮肤。
        val action = if (viewModel.danmakuSkinSendGuard.allowBeforeSend(action.skinId)) {
            action
        } else {
            action.copy(skinId = null)
        }
        // Sends are not queued: if tryLock fails, this action is dropped and no start or finish
        // action is dispatched.
        if (!viewModel.danmakuSendMutex.tryLock()) return

        // This is dispatched only after the lock is held, so every start is paired with the finish
        // in the finally block.
        viewModel.dispatchAction(EpisodeAction.InternalDanmakuSendStarted)
        var sendSucceeded = false
        try {
            val key = selection.toEpisodeKey(videoId = state.snapshot.videoId)
            // The same position serves as the send time and as the local item's time, so the local
            // danmaku appears where it was sent.
            val appearAtMs = withContext(Dispatchers.Main) {
                viewModel.currentPositionMs()
            }
            // A missing color defaults to white, and that same value goes into both the request
            // and the local item.
            val sentColor = action.color ?: "#FFFFFF"
            val sendInput = SendDanmakuInput(
                episodeKey = key,
                content = action.content,
                timeMs = appearAtMs,
                color = sentColor,
                type = action.type,
                skinId = action.skinId,
                fontSize = action.fontSize,
            )
            // The Right value is the new danmaku id, used to build the locally added item, and
            // Left errors go to handleSendError.
            sendDanmakuWithEffectFallback(
                input = sendInput,
                guard = viewModel.danmakuSkinSendGuard,
                // 记录本条所选皮肤。
                recordSentSelection = { skinId, sourceSkinId -> viewModel.sentDanmakuSkinStore.record(skinId, sourceSkinId) },
                onSendFallback = { viewModel.sendFallback() },
            ).fold(
                ifRight = { id ->
                    sendSucceeded = true
                    viewModel.pageToaster.succeed(text = "弹幕已发送", config = ToastConfig(position = ToastPosition.Center))
                    val appeared = viewModel.sentDanmakuUiModel(
                        id,
                        action.content,
                        appearAtMs,
                        sentColor,
                        action.fontSize,
                        action.type,
                        action.skinId,
                    )
                    viewModel.dispatchAction(EpisodeAction.InternalAddSentDanmaku(appeared))
                },
                ifLeft = { error -> handleSendError(this@SendDanmakuStep.viewModel, error) },
            )
        } finally {
            // The lock is released before the finish action is dispatched, so it is already free
            // when that action is handled.
            viewModel.danmakuSendMutex.unlock()
            // sent stays false on a Left result or when an exception escapes.
            viewModel.dispatchAction(EpisodeAction.InternalDanmakuSendFinished(content = action.content, sent = sendSucceeded))
        }
    }

    private fun handleSendError(
        viewModel: EpisodeViewModel,
        error: DanmakuError,
    ) {
        // A coin shortage gets its own effect; any other error shows a player tip only when the
        // skin guard's onSendFailed returns false.
        when (error) {
            is DanmakuError.CoinInsufficient -> {
                viewModel.poseEffect(EpisodeEffect.ShowDanmakuCoinInsufficient(message = error.message))
            }

            else -> {
                // 皮肤闸门未处理的失败才提示。
                if (!viewModel.danmakuSkinSendGuard.onSendFailed(error)) {
                    viewModel.playerTips.showDanmakuTip(ToastMessage.map(error.message))
                }
            }
        }
    }
}
