/*
 * Likes or unlikes a danmaku from its menu. A guest gets the login prompt; otherwise runDanmakuLike
 * marks it at once, sends the request through the danmaku repository and confirms or rolls back the
 * mark, and a success shows its tip: over the player while it fills the screen, else as a page toast.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.error.toDanmakuError
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.DanmakuLikeInFlightGate
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.isDanmakuUnlikeAvailable
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.runDanmakuLike
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.successTipOrNull

internal class LikeDanmakuHandler(
    private val viewModel: EpisodeViewModel,
) {
    private val gate = DanmakuLikeInFlightGate()

    suspend operator fun invoke(state: State<EpisodeState.Active>, danmakuId: String, like: Boolean) {
        val danmaku = state.snapshot.danmaku
        if (viewModel.guardGuestLoginRequired("dmLike guest", danmaku.accountSession.isLoggedIn)) return
        val repository = viewModel.getKoin().get<DanmakuRepository>()
        val outcome = runDanmakuLike(
            state = danmaku,
            danmakuId = danmakuId,
            like = like,
            canUnlike = isDanmakuUnlikeAvailable(danmaku.accountSession.isLoggedIn),
            gate = gate,
            dispatch = { action -> viewModel.dispatchAction(action) },
            toggleRequest = { id, target -> repository.likeDanmaku(id, target).mapLeft { it.toDanmakuError() } },
        )
        val tip = outcome.successTipOrNull() ?: return
        if (state.snapshot.screenMode.isFull) viewModel.playerTips.show(tip) else viewModel.pageToaster.show(tip)
    }
}
