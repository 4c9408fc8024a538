/*
 * Reducer for opening the danmaku input: it returns no change when online interaction is blocked
 * or no input identity exists yet, and otherwise starts the request with the action's token.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal fun EpisodeViewModel.requestOpenDanmakuInput(
    state: ChangeableState<EpisodeState.Active>,
    input: EpisodeAction.RequestOpenDanmakuInput,
): ChangedState<EpisodeState> {
    if (interceptUnavailableOnlineInteraction(state.snapshot, "dmSend openInput")) return state.noChange()
    val identity = state.snapshot.currentDanmakuInputIdentityOrNull()
    if (identity == null) {
        pageToaster.show("视频开始播放后才能发弹幕")
        return state.noChange()
    }
    return state.mutate {
        startDanmakuInputRequest(input.token, identity)
    }
}
