/*
 * Forwards line-switch follow-ups from the playback side into the Episode state machine as
 * actions. Each call launches a coroutine that suspends until the state is Active, then dispatches
 * the action.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine

import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * 线路切同码等播放侧回调后，一律作为 FlowRedux Action 进入 Episode 状态机。
 * 外层只负责转发，不承载清空、重试、状态归并语义。
 */
internal class LineSwitchFollowUpRelay(
    private val state: () -> StateFlow<EpisodeState>,
    private val launch: (suspend () -> Unit) -> Unit,
    private val dispatch: (EpisodeAction) -> Unit,
) {
    private fun relay(action: () -> EpisodeAction) {
        // The flow is read once, when the call is made. If the provider later returns a different
        // flow, this pending call does not see it.
        val flow = state()
        launch {
            flow.first { it is EpisodeState.Active }
            // The action is built only here, after the state is Active, not when relay is called.
            dispatch(action())
        }
    }

    fun autoLineSwitchNext(
        playerCode: String,
        reason: String,
        episodeGeneration: Long?,
        episodeSelection: EpisodeSelection?,
    ) {
        relay { EpisodeAction.InternalCodecLineSwitch(playerCode, reason, episodeGeneration, episodeSelection) }
    }

    fun lineSwitchFallbackFailed(message: String, generation: Long?) {
        relay { EpisodeAction.InternalLineSwitchFallbackFailed(message, generation) }
    }
}
