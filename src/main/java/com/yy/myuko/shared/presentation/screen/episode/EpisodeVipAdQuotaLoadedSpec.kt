/*
 * This reducer handles a successful quota load and overwrites all four quota fields in one copy.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * VIP 广告配额查询成功：保存额度是否用尽与入口可见性，标记配额已确定并清除失败标记。
 */
internal class EpisodeVipAdQuotaLoadedSpec {
    suspend operator fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.VipAdQuotaLoaded,
    ): ChangedState<EpisodeState> =
        state.mutate {
            // Clearing vipAdQuotaLoadFailed lets a success undo an earlier failure, and once
            // settled is true, the failure handler ignores any later failures.
            copy(
                isVipAdQuotaExhausted = action.exhausted,
                vipAdEntryVisible = action.entryVisible,
                vipAdQuotaSettled = true,
                vipAdQuotaLoadFailed = false,
            )
        }
}
