/*
 * Ends a like request by applying finishDanmakuLike to the state, passing the action's danmaku id,
 * account id and success flag.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.finishDanmakuLike

/**
 * 点赞请求结束。
 */
internal class LikeFinishedHandler {
    /**
     * Sends no effect; only the state changes.
     */
    suspend fun invoke(
        state: ChangeableState<DanmakuState>,
        danmaku: DanmakuAction.LikeFinished,
    ): ChangedState<DanmakuState> =
        state.mutate { finishDanmakuLike(danmaku.danmakuId, danmaku.accountId, danmaku.succeeded) }
}
