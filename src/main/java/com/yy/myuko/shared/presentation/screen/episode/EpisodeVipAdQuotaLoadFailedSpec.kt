/*
 * This reducer handles a failed quota load and only records the failure when no quota has been
 * settled yet.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * VIP 广告配额查询失败：配额尚未确定时标记为已确定且加载失败，不清掉可见性 / 额度；
 * 已确定过配额时保持原状态。
 */
internal class EpisodeVipAdQuotaLoadFailedSpec {
    suspend operator fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.VipAdQuotaLoadFailed,
    ): ChangedState<EpisodeState> {
        // Once settled, for example by an earlier success, a failure is ignored, so a known quota
        // is never marked as failed.
        if (state.snapshot.vipAdQuotaSettled) return state.noChange()
        return state.mutate {
            copy(vipAdQuotaLoadFailed = true, vipAdQuotaSettled = true)
        }
    }
}
