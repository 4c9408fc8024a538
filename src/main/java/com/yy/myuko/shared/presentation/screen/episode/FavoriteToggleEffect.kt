/*
 * Runs the favorite toggle as a side effect: it reads the current flag, id and count from the
 * active state, passes them to the engagement toggles, and routes each callback back into the view
 * model. The optimistic result goes back into the reducer as an internal action tagged with the
 * video id, where applyFavoriteApplied applies it. A success shows a centered toast, and a
 * rollback shows the mapped error message.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.ui.foundation.widgets.toast.ToastConfig
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastPosition
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.foundation.widgets.toast.succeed
import com.yy.myuko.shared.presentation.toast.FavoriteToastCopy
import com.yy.myuko.shared.presentation.toast.ToastMessage

/**
 * 追番 / 取消追番切换：
 * 当前态取自 [EpisodeState.Active.favoriteState]，乐观结果经 [EpisodeAction.InternalFavoriteApplied] 回派；
 * 成功时经 [Toaster] 弹居中提示，失败时 toast 映射后的 message。
 */
internal class FavoriteToggleEffect(
    private val model: EpisodeViewModel,
) {
    suspend operator fun invoke(active: EpisodeState.Active) {
        // Captured before the call, so every callback tags its action with the video that started
        // the toggle, even if the state changes meanwhile.
        val videoId = active.videoId
        val favoriteState = active.favoriteState
        model.engagementToggles.toggleFavorite(
            videoId = videoId,
            currentIsFavorited = favoriteState.isFavorited,
            existingFavoriteId = favoriteState.favoriteId,
            favoriteCount = favoriteState.favoriteCount,
            onOptimisticState = { newFlag, newCount, base ->
                model.dispatchAction(
                    EpisodeAction.InternalFavoriteApplied(
                        videoId = videoId,
                        isFavorited = newFlag,
                        favoriteId = newCount,
                        base = base,
                    ),
                )
            },
            onSent = { isNowFavorited ->
                Toaster.succeed(
                    text = FavoriteToastCopy.of(isNowFavorited),
                    config = ToastConfig(position = ToastPosition.Center),
                )
            },
            onRolledBack = { error ->
                model.pageToaster.show(ToastMessage.map(error.message))
            },
        )
    }
}
