/*
 * Starts a like request by applying beginDanmakuLike to the state, passing the action's danmaku
 * id, account id and like flag.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.beginDanmakuLike

/**
 * 点赞请求开始。
 */
internal class LikeStartedHandler {
    /**
     * Unlike the enable and pause handlers, this one holds no machine and sends no effect.
     */
    suspend fun invoke(
        state: ChangeableState<DanmakuState>,
        danmaku: DanmakuAction.LikeStarted,
    ): ChangedState<DanmakuState> =
        state.mutate { beginDanmakuLike(danmaku.danmakuId, danmaku.accountId, danmaku.like) }
}
