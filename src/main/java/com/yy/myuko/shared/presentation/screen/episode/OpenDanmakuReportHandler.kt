/*
 * Decides whether a danmaku report request opens the report panel. Local-only interactions and a
 * stale account session both clear the pinned danmaku and leave state unchanged. Otherwise the
 * action's decision for the current session selects one of three outcomes: rejection, a guest
 * login prompt, or opening the panel at the playback anchor.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot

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
                            danmakuId = action.id,
                            text = action.content,
                            canBlock = !action.isOwner,
                            anchor = danmakuReportPlaybackAnchor,
                        ),
                    )
                }
            }
        }
    }
}

/** What a danmaku report request leads to for the session it is checked against. */
internal enum class DanmakuReportOpenDecision { Reject, ShowLogin, OpenPanel }

/**
 * A request made in another session than [current] is rejected, a guest is asked to log in, and
 * one's own danmaku cannot be reported; any other request opens the panel.
 */
internal fun EpisodeAction.OpenDanmakuReport.resolveForSession(current: AccountSessionSnapshot): DanmakuReportOpenDecision =
    when {
        accountSession != current -> DanmakuReportOpenDecision.Reject
        !isLoggedIn -> DanmakuReportOpenDecision.ShowLogin
        isOwner -> DanmakuReportOpenDecision.Reject
        else -> DanmakuReportOpenDecision.OpenPanel
    }

/** The panel opened on [danmakuId]: a draft for the same danmaku is kept, any other starts afresh. */
private fun open(
    state: DanmakuReportUiState,
    danmakuId: String,
    text: String,
    canBlock: Boolean,
    anchor: DanmakuReportPlaybackAnchor,
): DanmakuReportUiState {
    val base = if (state.danmakuId == danmakuId) state else DanmakuReportUiState()
    return base.copy(danmakuId = danmakuId, danmakuText = text, canBlock = canBlock, playbackAnchor = anchor)
}

/** The episode a report opened now is bound to. */
private val EpisodeState.Active.danmakuReportPlaybackAnchor: DanmakuReportPlaybackAnchor
    get() = DanmakuReportPlaybackAnchor(selection)
