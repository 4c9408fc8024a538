/*
 * Begins the ad-free incentive flow after an interstitial. It cancels and waits for any earlier
 * incentive job, then marks the prompt hold as started.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * 插屏完成后请求免广告激励弹窗 Overlay：取消上一轮激励协程，在后台启动新一轮，
 * 并把 [AdGatePhase] 转为 `AwaitingIncentive`。
 */
internal suspend fun EpisodeViewModel.adFreeIncentiveStep(
    state: ChangeableState<EpisodeState.Active>,
): ChangedState<EpisodeState> {
    logger.i { "插屏完成,请求免广告激励弹窗 Overlay(能否弹由服务端 popupEnabled 决定,频控在 Overlay 内)" }
    val videoId = state.snapshot.videoId
    val loadEpoch = state.snapshot.loadEpoch
    // 先取消并等待上一轮激励协程结束，再接管新意图。
    adFreeIncentiveJob?.cancelAndJoin()
    incentivePromptHold.onPromptStarted()
    // The job is kept in adFreeIncentiveJob so the next call can cancel it. It gets the videoId
    // and loadEpoch read from the snapshot before suspending, while the gate moves to
    // AwaitingIncentive.
    adFreeIncentiveJob = backgroundScope.launch { launchAdFreeIncentive(this@adFreeIncentiveStep, videoId, loadEpoch) }
    return state.override { copy(adGate = AdGatePhase.AwaitingIncentive) }
}
