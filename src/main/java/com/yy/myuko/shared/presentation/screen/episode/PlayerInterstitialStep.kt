/*
 * Runs the detail-page ad gate. It skips the interstitial when loaded detail has no available
 * player codes, or only local-only ones. Otherwise it runs runPlayerInterstitialGate between
 * diagnostic start and finish calls and maps the result to an outcome label. It then rechecks live
 * state to choose between InterstitialDone and the unavailable-playback settlement.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.ad.PageAdGateFailureMemory
import com.yy.myuko.shared.presentation.ad.PageAdGateOptions
import com.yy.myuko.shared.presentation.ad.runPlayerInterstitialGate
import java.util.concurrent.CancellationException

/**
 * 进入详情页时的「详情广告闸」。
 *
 * 详情已就绪但无可用播放源、或可用播放源全部为本地独有源时，直接把 [AdGatePhase] 标 `Ready`，
 * **不拉插屏**；否则跑一次 PlayerInterstitial，结束后进入 [AdGatePhase.InterstitialDone]
 * （若期间详情已无可用播放源则保持 `Ready`）。
 */
internal suspend fun EpisodeViewModel.playerInterstitialStep(
    state: ChangeableState<EpisodeState.Active>,
): ChangedState<EpisodeState> {
    // This is null unless videoDetail is Success, so neither skip check below applies while detail
    // is loading or failed.
    val detail = (state.snapshot.videoDetail as? VideoDetailState.Success)?.detail
    // 详情已就绪但无可用播放源 → 不拉插屏，直接清待播放意图，避免停留在「广告加载中」。
    // detail 为 null 时不在此拦，仍按原流程。
    if (detail != null && detail.availablePlayerCodes.isEmpty()) {
        logger.i { "无可用播放源,跳过详情广告闸并清除待播放意图" }
        return state.override { copy(adGate = AdGatePhase.Ready, pendingPlayRequest = false) }
    }
    // **本地独有源优先**：所有可用播放源都仅本地可用 → 跳过详情广告闸直接放行。
    val localOnly = detail != null && detail.availablePlayerCodes.isNotEmpty() &&
        detail.localOnlyPlayerCodes.containsAll(detail.availablePlayerCodes)
    // Example: available {A,B} with local-only {A,B,C} skips the gate, while local-only {A} runs
    // it.
    if (localOnly) {
        logger.i { "本地独有源,跳过广告闸直接放行自动播放" }
        return state.override { copy(adGate = AdGatePhase.Ready) }
    }
    // 正式进入「进入详情页」广告闸请求周期（起诊断 span）。
    logger.i { "进入详情页,触发一次 PlayerInterstitial" }
    playbackDiagnosticCoordinator.pageAdGateStarted()
    val outcome = try {
        runPlayerInterstitialGate(PageAdGateOptions.current, PageAdGateFailureMemory.process, adOverlay.adContainerShownEvents) {
            prefetchAdFreeForInterstitial()
        }
    } catch (e: CancellationException) {
        // 被取消时也要收尾诊断 span
        playbackDiagnosticCoordinator.pageAdGateFinished("cancelled")
        // The span is closed first, then cancellation is rethrown so it keeps propagating.
        throw e
    }
    val result = outcome.result
    // This is the diagnostic label. A null result means the failure memory suppressed the request,
    // Right gives "shown", and Left gives the failure type's simple name.
    val gateOutcome = when (result) {
        null -> {
            // 刚加载失败过 → 不立即重试、直接放行，避免重复拉起导致连续加载失败。
            logger.i { "PlayerInterstitial 刚加载失败过,还在记忆期内,本次不请求直接放行" }
            "remembered"
        }
        is Either.Right -> {
            logger.i { "PlayerInterstitial 完成: ${result.value::class.simpleName}" }
            "shown"
        }
        is Either.Left -> {
            logger.w { "PlayerInterstitial 不展示/失败,放行: ${result.value::class.simpleName}" }
            // simpleName can be null, for example for anonymous classes, hence the fallback.
            result.value::class.simpleName ?: "failed"
        }
    }
    logger.i { "PlayerInterstitial 广告闸等待 ${outcome.waitMs}ms" }
    playbackDiagnosticCoordinator.pageAdGateFinished(gateOutcome, outcome.waitMs)

    // 若拉起/等待期间详情已无可用播放源 → 保持 Ready 闸，不覆写为 InterstitialDone。
    val cur = this@playerInterstitialStep.state.value as? EpisodeState.Active
    // This is true only when live state is Active and has detail data without available players;
    // any null yields false.
    val stillNoSource = cur?.videoDetailData?.let { !it.hasAvailablePlayers } == true
    if (stillNoSource) {
        logger.i { "插屏完成时详情已无可用播放源,保持广告闸 Ready" }
        return state.override { settleUnavailablePlaybackGate() }
    }

    // 插屏已结束（成功/失败/跳过）→ 进入 InterstitialDone。
    return state.override { copy(adGate = AdGatePhase.InterstitialDone) }
}
