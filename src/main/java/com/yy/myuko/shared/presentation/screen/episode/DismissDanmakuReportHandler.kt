/*
 * Closes the danmaku report panel. It clears the pinned danmaku as a side effect, then mutates the
 * active state so that danmakuReport passes through dismiss.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class DismissDanmakuReportHandler(
    private val viewModel: EpisodeViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.DismissDanmakuReport,
    ): ChangedState<out EpisodeState> {
        viewModel.poseClearPinnedDanmaku(state.snapshot)
        return state.mutate {
            copy(danmakuReport = danmakuReport.dismiss())
        }
    }
}
