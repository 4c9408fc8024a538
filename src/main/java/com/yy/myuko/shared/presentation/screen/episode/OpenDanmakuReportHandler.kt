/*
 * Decides whether a danmaku report request opens the report panel. Local-only interactions and a
 * stale account session both clear the pinned danmaku and leave state unchanged. Otherwise the
 * action's decision for the current session selects one of three outcomes: rejection, a guest
 * login prompt, or opening the panel at the playback anchor.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class OpenDanmakuReportHandler(
    private val viewModel: EpisodeViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.OpenDanmakuReport,
    ): ChangedState<out EpisodeState> {
        if (viewModel.interceptLocalOnlyInteraction(state.snapshot)) {
            viewModel.poseClearPinnedDanmaku(state.snapshot)
            return state.noChange()
        }
        // The session snapshot is taken once and used for both the staleness check and
        // resolveForSession, so both see the same session.
        val currentSession = viewModel.accountSessionTracker.snapshot()
        if (
            !viewModel.accountSessionTracker
                .isCurrent(currentSession, viewModel.observeLoginStateUseCase.current())
        ) {
            viewModel.poseClearPinnedDanmaku(state.snapshot)
            return state.noChange()
        }
        return when (
            action.resolveForSession(currentSession)
        ) {
            DanmakuReportOpenDecision.Reject -> {
                viewModel.poseClearPinnedDanmaku(state.snapshot)
                state.noChange()
            }
            DanmakuReportOpenDecision.ShowLogin -> {
                viewModel.guardGuestLoginRequired("dmReport guest", false)
                viewModel.poseClearPinnedDanmaku(state.snapshot)
                state.noChange()
            }
            // Only this branch changes state, and it is the only path that does not clear the
            // pinned danmaku.
            DanmakuReportOpenDecision.OpenPanel -> {
                state.mutate {
                    copy(
                        danmakuReport = open(
                            state = danmakuReport,
                            danmakuId = action.danmakuId,
                            text = action.danmakuText,
                            canBlock = action.canBlock,
                            anchor = danmakuReportPlaybackAnchor,
                        ),
                    )
                }
            }
        }
    }
}
