package com.yy.myuko.shared.presentation.ad

import arrow.core.Either
import arrow.core.left
import co.touchlab.kermit.Logger
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardConfirmationDecision
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardSessionUseCase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException
import kotlin.time.TimeMark

/**
 * Runs a task reward by trying a prepared ad first. Any miss falls back to a live request through
 * adOverlay.
 */
internal class AdTaskRewardRunner(
    private val adOverlay: RewardedAdOverlay,
    private val preparedAdOverlay: PreparedRewardAdOverlay?,
    private val preparedSessionUseCase: PreparedRewardSessionUseCase?,
    private var nowEpochSeconds: () -> Long,
    private var windowOrientation: AdOrientation,
) {
    private val log = Logger.withTag("AdTaskRewardRunner")
    private val preloadLog = Logger.withTag("RewardAdPreload")
    private val preparedLock = Any()
    private var preparedLoading: PreparedLoading? = null
    private var preparedPending: PreparedPending? = null

    enum class PreparedInvalidationReason {
        Replaced,
        Cleared,
        Expired,
        Unusable,
        NearExpiry,
        NotReady,
        OrientationChanged,
        LoadTimeout,
        ConfirmationCancelled,
        ConfirmationFallback,
        ConfirmationRejected,
        ConfirmationFailed,
        ShowInvalidated,
    }

    /// 预取准备中的标记：持有等待方与当前预取代号。
    class PreparedLoading(
        var generation: Long,
        /// 准备完成后置入结果的等待方。
        val ready: CompletableDeferred<PreparedPending?> = CompletableDeferred(),
    )

    enum class PreparedRelease(
        val logValue: String,
        val keepsPrepared: Boolean,
    ) {
        /**
         * Only Refused keeps the prepared session. Every other outcome lets it go.
         */
        Released("true", false),
        Refused("refused", true),
        UnknownTransport("unknown_transport", false),
        UnknownTimeout("unknown_timeout", false),
    }

    enum class PreparedState {
        WaitingConfirmation,
        Confirming,
        Showing,
        Consumed,
        Invalidated;

        /// 只有在展示开始之前（等待确认或确认中）才允许失效。
        fun canInvalidateBeforeShow(): Boolean =
            this == WaitingConfirmation || this == Confirming
    }

    /// 优先展示已预取的广告；任一环节不满足时记录原因并降级为实时请求。
    private suspend fun requestPreparedOrLive(
        code: String,
        showLoading: Boolean,
        liveRequest: AdRequest,
        clickMark: TimeMark,
    ): Either<AdError, AdSuccess> {
        val useCase = preparedSessionUseCase
        val overlay = preparedAdOverlay
        renewTokenIfExpiring("click")
        var missReason = "none"
        // This is a snapshot only. The object may be replaced later, so later steps re-check
        // identity under preparedLock.
        var pending: PreparedPending? = synchronized(preparedLock) { preparedPending }
        if (pending == null && useCase != null && overlay != null) {
            val loading = synchronized(preparedLock) { preparedLoading }
            if (loading != null) {
                pending = withPreparedWaitToast(showLoading, code, liveRequest.correlationId) {
                    loading.ready.await()
                }
                if (pending == null) {
                    // A completed wait that yielded null means preparation itself failed. An
                    // unfinished one means it was still loading.
                    missReason = if (loading.ready.isCompleted) "prepare_failed" else "loading"
                }
                // The wait ended before loading completed, so the in-flight preparation is dropped
                // as a load timeout instead of being left for the next click.
                if (pending == null && !loading.ready.isCompleted) {
                    clearPreparedSession(PreparedInvalidationReason.LoadTimeout)
                }
            }
        }
        val prepared = pending
        run attempt@{
            if (prepared == null || useCase == null || overlay == null) return@attempt

            val remaining = prepared.session.expiresAt - nowEpochSeconds()
            var releasedForLive = false
            // A usable session whose remaining time is below its margin releases its signature
            // first. Example: expiresAt 1000, now 970, margin 45 gives remaining 30, so this
            // branch runs.
            if (prepared.session.isUsable() && remaining < prepared.marginSeconds) {
                val stale = prepared
                val state = synchronized(preparedLock) {
                    // Release only if this object is still the current pending session. A replaced
                    // one reports "not_current" and is left alone.
                    if (preparedPending === stale) stale.state else null
                }
                if (state == PreparedState.WaitingConfirmation) {
                    val release = withPreparedWaitToast(showLoading, code, liveRequest.correlationId) {
                        releasePreparedSignature(stale.session)
                    }
                    // Only Refused keeps the prepared ad. Released and both Unknown outcomes go
                    // live, because the signature may already be gone.
                    releasedForLive = !release.keepsPrepared
                    val hostCancelled = !release.keepsPrepared &&
                        invalidatePrepared(stale, PreparedInvalidationReason.NearExpiry)
                    preloadLog.i {
                        "RewardAdPreload near_expiry nonce=${stale.session.nonce.toDiagnosticNonce()}" +
                            " remaining=${remaining}s margin=${stale.marginSeconds}s" +
                            " released=${release.logValue}" +
                            " action=${if (releasedForLive) "live" else "keep_prepared"}" +
                            " host_cancelled=$hostCancelled"
                    }
                } else {
                    preloadLog.i {
                        "RewardAdPreload near_expiry nonce=${stale.session.nonce.toDiagnosticNonce()}" +
                            " remaining=${remaining}s margin=${stale.marginSeconds}s" +
                            " released=skipped reason=${if (state == null) "not_current" else "state_$state"}"
                    }
                }
            }

            // windowOrientation is mutable and read under the same lock that guards the prepared
            // state.
            val currentOrientation = synchronized(preparedLock) { windowOrientation }
            val orientationMismatch = currentOrientation != prepared.session.orientation
            when {
                releasedForLive -> {
                    missReason = "near_expiry"
                    return@attempt
                }
                // This runs after the near-expiry branch, so a session kept after a Refused
                // release still has to pass this check.
                !prepared.session.isUsable(60L) -> {
                    missReason = "expired"
                    invalidatePrepared(prepared, PreparedInvalidationReason.Unusable)
                    return@attempt
                }
                orientationMismatch -> {
                    missReason = "slot_mismatch"
                    invalidatePrepared(prepared, PreparedInvalidationReason.OrientationChanged)
                    return@attempt
                }
                // False means another path already moved this session out of WaitingConfirmation,
                // so it is not used here.
                !beginPreparedConfirmation(prepared) -> {
                    missReason = "superseded"
                    return@attempt
                }
            }

            val loadState = if (overlay.isReady(prepared.handle)) {
                PreparedRewardLoadState.Ready
            } else {
                // 从点击起最多等待 10 秒加载
                val waitMs = (10_000L - clickMark.elapsedNow().inWholeMilliseconds).coerceAtLeast(0L)
                withPreparedWaitToast(showLoading, code, liveRequest.correlationId) {
                    prepared.handle.awaitLoadState(waitMs)
                }
            }
            if (loadState != PreparedRewardLoadState.Ready) {
                // A null load state means the wait ran out, so it is a timeout. Any other
                // non-Ready state is NotReady.
                missReason = if (loadState == null) "loading" else "load_failed"
                invalidatePrepared(
                    prepared,
                    if (loadState == null) {
                        PreparedInvalidationReason.LoadTimeout
                    } else {
                        PreparedInvalidationReason.NotReady
                    },
                )
                return@attempt
            }

            // Invalidate on cancellation before rethrowing, so a session left mid-confirmation is
            // never picked up again.
            val decision = try {
                confirmPreparedRenewingOnce(useCase, prepared, code)
            } catch (e: CancellationException) {
                invalidatePrepared(prepared, PreparedInvalidationReason.ConfirmationCancelled)
                throw e
            }
            when (decision) {
                is PreparedRewardConfirmationDecision.Ready -> {
                    if (!beginPreparedShow(prepared)) {
                        missReason = "superseded"
                        return@attempt
                    }
                    preloadLog.i {
                        "RewardAdPreload hit nonce=${prepared.session.nonce.toDiagnosticNonce()}" +
                            " confirmed_after_click=${clickMark.elapsedNow().inWholeMilliseconds}ms"
                    }
                    // Attach this click's mark before showing the ad.
                    prepared.handle.clickMark.value = clickMark
                    val showResult = try {
                        val result = overlay.show(prepared.handle, code)
                        log.d {
                            "prepared show result nonce=${prepared.session.nonce.toDiagnosticNonce()}" +
                                " state=${preparedState(prepared)} result=${diagnosticName(result)}"
                        }
                        result
                    } catch (e: CancellationException) {
                        // Rethrow when the caller's own coroutine is cancelled or the session was
                        // not invalidated. Only a cancellation caused by invalidation, while this
                        // coroutine is still active, becomes Invalidated and falls through to the
                        // live request.
                        if (!currentCoroutineContext().isActive || !isPreparedInvalidated(prepared)) {
                            log.d {
                                "prepared show result nonce=${prepared.session.nonce.toDiagnosticNonce()}" +
                                    " state=${preparedState(prepared)} result=CallerCancelled"
                            }
                            throw e
                        }
                        log.d {
                            "prepared show result nonce=${prepared.session.nonce.toDiagnosticNonce()}" +
                                " state=${preparedState(prepared)} result=Invalidated"
                        }
                        PreparedRewardShowResult.Invalidated
                    }
                    when (showResult) {
                        is PreparedRewardShowResult.Completed -> {
                            completePrepared(prepared)
                            // Every path that returns calls markRestartAfterRun, whether it is a
                            // prepared hit, a rejection or a live request.
                            markRestartAfterRun()
                            return showResult.result
                        }
                        PreparedRewardShowResult.Invalidated -> {
                            missReason = "show_invalidated"
                            invalidatePrepared(prepared, PreparedInvalidationReason.ShowInvalidated, true)
                        }
                    }
                }
                PreparedRewardConfirmationDecision.Fallback,
                is PreparedRewardConfirmationDecision.NotLoggedIn -> {
                    missReason = "confirm_fallback"
                    invalidatePrepared(prepared, PreparedInvalidationReason.ConfirmationFallback)
                }
                is PreparedRewardConfirmationDecision.Rejected -> {
                    invalidatePrepared(prepared, PreparedInvalidationReason.ConfirmationRejected)
                    preloadLog.i { "RewardAdPreload miss reason=confirm_rejected fallback=none" }
                    markRestartAfterRun()
                    return AdError.PreparedRejected(decision.message).left()
                }
                null -> {
                    missReason = "confirm_failed"
                    invalidatePrepared(prepared, PreparedInvalidationReason.ConfirmationFailed)
                }
            }
        }

        preloadLog.i {
            "RewardAdPreload miss reason=$missReason fallback=live" +
                " waited=${clickMark.elapsedNow().inWholeMilliseconds}ms"
        }
        // Without a loading phase the live request is made once, with no retry while preparing.
        if (!showLoading) {
            val result = adOverlay.request(liveRequest)
            markRestartAfterRun()
            return result
        }
        val result = adOverlay.requestWithLoadingPhase(liveRequest, loadingPhaseCallback(code)) {
            retryWhilePreparing(
                onRetry = { retry: Int, waitMs: Long ->
                    log.d {
                        "task reward live request preparing, retry=$retry waitMs=$waitMs" +
                            " taskCode=$code correlationId=${liveRequest.correlationId}"
                    }
                },
            ) {
                adOverlay.request(liveRequest)
            }
        }
        markRestartAfterRun()
        return result
    }
}
