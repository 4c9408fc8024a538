/*
 * This spec only has side effects: it returns nothing and never changes the episode state.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.shared.domain.ad.SwitchAdPoolTopUp

/**
 * 当前集有切换广告池键且已注册 [SwitchAdPoolTopUp] 时，按该键的方向补充广告池；
 * 剩余时长每次从当前播放器读取。
 */
internal class EpisodeSwitchAdPoolSpec(private val viewModel: EpisodeViewModel) {
    suspend operator fun invoke(state: State<EpisodeState.Active>) {
        val params = state.snapshot.switchAdPoolKey() ?: return
        val topUp = viewModel.getKoin().getOrNull<SwitchAdPoolTopUp>() ?: return
        // A lambda is passed instead of a value, so each call reads the remaining time from
        // whichever player is active at that moment.
        topUp.runForEpisode(params.orientation) {
            viewModel._activePlayer.value.switchAdPoolRemainingMs()
        }
    }
}
