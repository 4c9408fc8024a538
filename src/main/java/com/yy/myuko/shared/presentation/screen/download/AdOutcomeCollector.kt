/*
 * Turns each ad-task outcome into screen state changes and one-shot effects on the download
 * selection view model. The collector keeps no state of its own. Every branch works only through
 * updateState, refreshQuotaAndCacheList on the view model's backgroundScope, poseEffect, or the
 * view model's logger.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.presentation.ad.AdTaskFailureKind
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome

import kotlinx.coroutines.flow.FlowCollector

// 广告 outcome 收集器：按 AdTaskOutcome 子类型分发——发奖后刷新、待确认/超时的兜底 toast、失败提示、游客看完仅记录
internal class AdOutcomeCollector(
    private val viewModel: DownloadSelectViewModel
) : FlowCollector<AdTaskOutcome> {
    /**
     * The when is used as an expression with no else branch, so it must cover every AdTaskOutcome
     * case. Adding a new outcome type breaks compilation until a branch is added here.
     */
    override suspend fun emit(value: AdTaskOutcome) = when (value) {
        // 后端确认发放：关闭额度弹窗 + 刷新额度与缓存列表 + toast
        is AdTaskOutcome.Granted -> {
            viewModel.updateState { copy(showQuotaExhaustedSheet = false) }
            viewModel.refreshQuotaAndCacheList(viewModel.backgroundScope)
            // A null message falls back to the fixed success text, so a toast is always shown.
            viewModel.poseEffect(DownloadSelectEffect.ShowSuccess(value.message ?: "缓存机会已到账"))
        }

        // 未判定：关闭额度弹窗 + 提示
        is AdTaskOutcome.Pending -> {
            viewModel.updateState { copy(showQuotaExhaustedSheet = false) }
            viewModel.poseEffect(DownloadSelectEffect.ShowMessage(value.message ?: "奖励确认中，稍后到账"))
        }

        // 超时:刷新额度与缓存列表 + 提示
        is AdTaskOutcome.TimedOut -> {
            // Unlike Granted and Pending, this branch leaves the quota sheet open.
            viewModel.refreshQuotaAndCacheList(viewModel.backgroundScope)
            viewModel.poseEffect(DownloadSelectEffect.ShowMessage(value.message ?: "奖励确认中，稍后到账"))
        }

        is AdTaskOutcome.Failed -> viewModel.poseEffect(
            if (value.kind == AdTaskFailureKind.ServerRejected) {
                // Only ServerRejected failures use ShowServerReason, which carries the server's
                // own message as a distinct effect. Every other failure kind becomes a plain
                // ShowMessage.
                DownloadSelectEffect.ShowServerReason(value.message)
            } else {
                DownloadSelectEffect.ShowMessage(value.message)
            }
        )

        is AdTaskOutcome.Watched -> Unit

        // 游客看完广告：无权益发放，仅记录警告
        AdTaskOutcome.GuestWatched -> {
            viewModel.log.w { "下载解锁广告游客看完,无权益发放" }
        }

        // Abandoned, like Watched, emits no effect and leaves state unchanged.
        AdTaskOutcome.Abandoned -> Unit
    }
}
