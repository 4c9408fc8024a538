/*
 * Moves playback from AdPending to Preparing by getting an ad token and signature, either from a
 * pre-granted result or from the machine's pre-roll or episode-switch gate. It first waits out any
 * remaining signature lock window, then gets the gate result and reports the release timing back
 * to the machine. Last, it overrides the state. It uses the machine's last gate request mark, time
 * source, switch deadline and gate calls.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import kotlinx.coroutines.delay

/**
 * AdPending 的广告门禁：取得 adToken / adSignature 后转入 Preparing。
 *
 * - 存在预授予门禁 → 直接沿用预授予结果；
 * - 否则若为 SwitchEpisode 且未重试、并取到切集截止时间 → requestSwitchGateWithinDeadline；
 * - 否则 → requestPreRollGate（cause.adSlot）。
 *
 * [PlaybackState.AdPending.afterSkippedAdGate] / [PlaybackState.AdPending.afterSigPendingGate]
 * 置位且无预授予时，先等待签名锁定窗口的剩余时间再请求门禁。
 * 非预授予路径在拿到结果后调用 [PlaybackStateMachine.onAdGateReleased]。
 */
internal class AdPendingGateReducer(private val machine: PlaybackStateMachine) {

    suspend operator fun invoke(state: ChangeableState<PlaybackState.AdPending>): ChangedState<PlaybackState> {
        // This snapshot is read once, on entry, and can be stale after the suspensions below, so
        // the override passes the live state separately.
        val ad = state.snapshot
        // 备注：跳广告 / sigPending 之后立即请求门禁会撞 4031，需等签名锁定窗口（15 秒，自上次门禁请求起算）过去。
        val reGate = ad.afterSkippedAdGate || ad.afterSigPendingGate
        if (reGate && ad.preGrantedAdGate == null) {
            val last = machine.lastAdGateRequestMark.value
            val lastGateElapsedMs = last?.elapsedNow()?.inWholeMilliseconds
            // A null mark means there was no earlier gate request, so there is no wait. For
            // example, a request 6,000 ms ago gives remain = 9,000 ms, while one 20,000 ms ago
            // gives -5,000 ms and no delay.
            val remain = if (lastGateElapsedMs == null) 0L else 15_000L - lastGateElapsedMs
            if (remain > 0L) {
                val reason = if (ad.afterSkippedAdGate) "skipped gate" else "sigPending gate"
                PlaybackStateMachine.Logger.i { "AdPending: 4031 after $reason, wait ${remain}ms for signature lock window" }
                delay(remain)
            }
        }
        // 备注：仅 SwitchEpisode 且未重试时取走切集广告截止时间，取到则在截止时间内请求门禁。
        val resolveDeadline = if (ad.cause == ResolveCause.SwitchEpisode && !ad.adGateRetried) machine.takeSwitchAdDeadline() else null
        // The mark is taken after the wait, so the elapsed time passed to onAdGateReleased covers
        // only the gate request and not the signature-lock delay.
        val gateMark = machine.timeSource.markNow()
        val result = when {
            ad.preGrantedAdGate != null -> PlaybackStateMachine.GateResult(ad.preGrantedAdGate.adToken, ad.preGrantedAdGate.adSignature)
            resolveDeadline == null -> machine.requestPreRollGate(ad.selection, ad.adGateRetried, ad.cause.adSlot)
            else -> machine.requestSwitchGateWithinDeadline(ad.selection, ad.cause.adSlot, resolveDeadline).first
        }
        // A pre-granted result skips this callback. Otherwise the machine gets the selection, the
        // gate duration in ms, and whether the outcome was AdShown.
        if (ad.preGrantedAdGate == null) {
            machine.onAdGateReleased(ad.selection, gateMark.elapsedNow().inWholeMilliseconds, result.outcome == SwitchGateOutcome.AdShown)
        }
        // override hands buildPreparing the state as it is at this moment, so the fields taken
        // from adFull keep any values changed while this reducer was suspended.
        return state.override { buildPreparing(ad, result, this) }
    }

    private fun buildPreparing(
        ad: PlaybackState.AdPending,
        result: PlaybackStateMachine.GateResult,
        adFull: PlaybackState.AdPending,
    ) = PlaybackState.Preparing(
        // adToken/adSignature 取自 gate 结果；startWith、倍速、画面比例、恢复检查点取当前状态，
        // 其余字段沿用进入门禁时的 AdPending。
        selection = ad.selection, preparation = ad.preparation,
        startWith = adFull.startWith, currentQuality = ad.targetQuality,
        playbackSpeed = adFull.playbackSpeed, aspectRatioMode = adFull.aspectRatioMode,
        forceResolve = ad.forceResolve, skipLocal = ad.skipLocal,
        allowServerPlaylist = ad.allowServerPlaylist,
        adToken = result.adToken, adSignature = result.adSignature,
        adGateRetried = ad.adGateRetried, exchangeTokenRefreshed = ad.exchangeTokenRefreshed,
        sourceRecoveryCheckpointMs = adFull.sourceRecoveryCheckpointMs,
        loginRetryRequest = ad.loginRetryRequest, cause = ad.cause,
        historyLookupSelection = ad.historyLookupSelection,
        lookupHistoryOnRetry = ad.lookupHistoryOnRetry,
        resumePaused = ad.resumePaused,
    )
}
