package com.yy.myuko.shared.presentation.screen.episode.danmaku

import androidx.lifecycle.viewModelScope
import com.yy.myuko.shared.presentation.screen.episode.DanmakuInputRequestToken
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeEffect
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds the one danmaku input open that waits for the model's checks: [register] files the opener
 * under a new token, and only the model's [EpisodeEffect.OpenDanmakuInput] for that token runs it.
 * A newer request replaces the waiting one; [clear] drops it.
 */
class DanmakuInputOpenCoordinator {
    private var nextToken = 0L
    private var pending: PendingDanmakuInputOpen? = null
    private var awaitingOpen: Job? = null

    /** Files [openInput] as the waiting open and returns its token. */
    fun register(openInput: () -> Unit): DanmakuInputRequestToken {
        val token = DanmakuInputRequestToken(++nextToken)
        pending = PendingDanmakuInputOpen(token, openInput)
        return token
    }

    /**
     * Asks [model] to open the input and opens it with [openInput] once the model allows it. The
     * model's effects are followed before the request goes out, so its answer cannot be missed.
     */
    fun request(model: EpisodeViewModel, openInput: () -> Unit) {
        val token = register(openInput)
        awaitingOpen?.cancel()
        awaitingOpen = model.viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            model.sideEffects
                .filterIsInstance<EpisodeEffect.OpenDanmakuInput>()
                .first { it.request.token == token }
            open(token)
        }
        model(EpisodeAction.RequestOpenDanmakuInput(token))
    }

    /** Drops the waiting open, if any. */
    fun clear() {
        pending = null
        awaitingOpen?.cancel()
        awaitingOpen = null
    }

    private fun open(token: DanmakuInputRequestToken) {
        val open = pending?.takeIf { it.token == token } ?: return
        pending = null
        awaitingOpen = null
        open.openInput()
    }
}
