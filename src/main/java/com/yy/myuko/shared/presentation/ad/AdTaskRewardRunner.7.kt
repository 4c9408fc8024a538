package com.yy.myuko.shared.presentation.ad

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.AdSlot.TaskReward
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardSessionUseCase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

/**
 * 看广告领积分的运行协调器：负责奖励广告 prepared 会话的预热、复用与失效。
 */
class AdTaskRewardRunner(
    private val preparedSessionUseCase: PreparedRewardSessionUseCase? = null,
    private val preparedAdOverlay: PreparedRewardAdOverlay? = null,
) {
    private var taskRunInFlight = false
    private var preloadJob: Job? = null
    private var preparedLoading: PreparedLoading? = null
    private var preparedPending: PreparedPending? = null
    private var preparedPaused: Boolean = false
    private var preparedGeneration: Long = 0L
    private val preparedLock = Any()
    private val preloadLog = Logger.withTag("RewardAdPreload")
    private var windowOrientation: AdOrientation

    private fun startPreload(scope: CoroutineScope, trigger: String, attempt: Int) {
        val useCase = preparedSessionUseCase
        val overlay = preparedAdOverlay
        if (useCase == null || overlay == null) {
            // With no use case or overlay nothing can be prepared. An existing session is cleared
            // only when nothing is loading, confirming, showing or paused, and no task run is
            // holding a pending session.
            val shouldClearExisting = synchronized(preparedLock) {
                val pendingState = preparedPending?.state
                !preparedPaused &&
                    pendingState != PreparedState.Confirming &&
                    pendingState != PreparedState.Showing &&
                    preparedLoading == null &&
                    (!taskRunInFlight || preparedPending == null)
            }
            if (!shouldClearExisting) return
            clearPreparedSession(PreparedInvalidationReason.Replaced)
            return
        }
        var reuseNonce: String? = null
        // Reuse and loading are decided under one lock. Setting preparedLoading here makes any
        // concurrent call return early until the finally below resets it.
        val loading = synchronized(preparedLock) {
            val pending = preparedPending
            val pendingState = pending?.state
            if (
                preparedPaused ||
                pendingState == PreparedState.Confirming ||
                pendingState == PreparedState.Showing ||
                preparedLoading != null ||
                (taskRunInFlight && pending != null)
            ) return
            // 已有同方向、仍可用且等待确认的 prepared 会话时直接复用。
            if (
                trigger != "login" &&
                pending != null &&
                pendingState == PreparedState.WaitingConfirmation &&
                pending.session.orientation == windowOrientation &&
                isUsable(pending.session, pending.marginSeconds)
            ) {
                reuseNonce = pending.session.nonce
                null
            } else {
                PreparedLoading(preparedGeneration).also { preparedLoading = it }
            }
        }
        if (loading == null) {
            preloadLog.i { "RewardAdPreload reuse slot=${TaskReward.code} trigger=$trigger nonce=${reuseNonce.orEmpty().toDiagnosticNonce()}" }
            return
        }
        // If the old session cannot be cleared, ready is completed with null so anything awaiting
        // this loading is not left suspended.
        if (!clearPreparedSession(PreparedInvalidationReason.Replaced, loading = loading)) {
            loading.ready.complete(null)
            return
        }
        val generation = loading.generation
        // The orientation is read once under the lock. The checks after prepare compare the
        // session against the current windowOrientation, not this snapshot.
        val orientation = synchronized(preparedLock) { windowOrientation }
        val startedAt = TimeSource.Monotonic.markNow()
        preloadLog.i { "RewardAdPreload start slot=${TaskReward.code} orientation=$orientation trigger=$trigger attempt=$attempt" }
        preloadJob = scope.launch {
            var pending: PreparedPending? = null
            var retryDelay: Long? = null
            var waitNetwork = false
            var cooldown = false
            try {
                renewTokenIfExpiring("prepare")
                val result = useCase.prepare(orientation = orientation)
                val session = result.getOrNull()
                // A stale result is dropped with no retry and no cooldown. The outer finally still
                // completes ready and releases preparedLoading.
                if (!isCurrentPreload(generation)) {
                    return@launch
                }
                if (session == null || !isUsable(session)) {
                    val failureReason = prepareFailureReason(result.leftOrNull(), session)
                    // These reasons are final. They get no retry delay, but cooldown is still set
                    // below.
                    val shouldRetry = failureReason != "unsupported" &&
                        failureReason != "quota_exhausted" &&
                        failureReason != "op_not_registered"
                    val retryPlan = if (!shouldRetry) null else planPreloadBackoff(failureReason)
                    retryDelay = when {
                        !shouldRetry -> null
                        // With no plan, the delay comes from the fixed backoff table by attempt.
                        // Past its end getOrNull gives null, so only the cooldown applies.
                        retryPlan == null -> PREPARED_RETRY_BACKOFF_MS.getOrNull(attempt)
                        else -> retryPlan.delayMs
                    }
                    waitNetwork = retryPlan?.waitNetwork == true
                    cooldown = true
                    preloadLog.i {
                        buildString {
                            append("RewardAdPreload prepare_failed reason=").append(failureReason)
                            append(" serverReason='").append(session?.reason.orEmpty())
                            append("' attempt=").append(attempt)
                            append(" retry_in=").append(
                                retryDelay?.toString() ?: if (waitNetwork) "on_network" else "none",
                            )
                            if (failureReason == "incomplete" && session != null) {
                                append(" missing=").append(missingFields(session))
                            }
                        }
                    }
                    // 不可用的 prepared 会话带有签名时立即释放。
                    if (session != null &&
                        session.signature.isNotEmpty() &&
                        failureReason in RELEASABLE_PREPARE_FAILURES
                    ) {
                        val release = releasePreparedSignature(session)
                        preloadLog.i { "RewardAdPreload release_unusable reason=$failureReason result=${release.logValue}" }
                    }
                    return@launch
                }
                val orientationChanged = synchronized(preparedLock) {
                    session.orientation != windowOrientation
                }
                if (orientationChanged) {
                    clearPreparedSession(PreparedInvalidationReason.OrientationChanged)
                    requestOrientationRenew()
                    return@launch
                }
                val handle = overlay.preload(session)
                val prepared = PreparedPending(
                    session = session,
                    handle = handle,
                    marginSeconds = preparedMarginSeconds(session),
                )
                pending = prepared
                // overlay.preload may suspend, so generation, pause and orientation are checked
                // again under the lock. The session is published only if all three are unchanged.
                val shouldCancel = synchronized(preparedLock) {
                    if (
                        generation != preparedGeneration ||
                        preparedPaused ||
                        session.orientation != windowOrientation
                    ) {
                        true
                    } else {
                        preparedPending = prepared
                        false
                    }
                }
                if (shouldCancel) {
                    overlay.cancel(handle = handle, reason = "invalidated_stale")
                    // After cancelling, a clear and renew is requested only when the session is
                    // still current and unpaused and the orientation alone made it stale.
                    val orientationMoved = synchronized(preparedLock) {
                        generation == preparedGeneration &&
                            !preparedPaused &&
                            session.orientation != windowOrientation
                    }
                    if (orientationMoved) {
                        clearPreparedSession(PreparedInvalidationReason.OrientationChanged)
                        requestOrientationRenew()
                    }
                    return@launch
                }
                // Waiters get the session as soon as it is published, before the overlay result
                // arrives.
                loading.ready.complete(prepared)
                val expiryJob = launch { watchPreparedExpiry(session, pending, scope) }
                // 单独记录 overlay preload 完成的耗时。
                val readyLogJob = launch {
                    runCatching { handle.result.awaitReady() }
                    preloadLog.i {
                        val ms = startedAt.elapsedNow().inWholeMilliseconds
                        "RewardAdPreload ready slot=${TaskReward.code} ms=$ms nonce=${session.nonce.toDiagnosticNonce()}"
                    }
                }
                try {
                    // This suspends for the whole overlay lifetime. The finally always stops the
                    // expiry watch and ready log and completes the pending session.
                    val outcome = handle.result.await()
                    if (outcome is Either.Left) {
                        val state = pending?.let { preparedState(it) }
                        // A load failure is counted only while still waiting for confirmation. It
                        // then gets a cooldown but no retry delay.
                        if (state == PreparedState.WaitingConfirmation) {
                            retryDelay = null
                            cooldown = true
                            preloadLog.i {
                                "RewardAdPreload load_failed error=${outcome.value::class.simpleName} attempt=$attempt retry_in=${retryDelay ?: "none"}"
                            }
                        }
                    }
                } finally {
                    expiryJob.cancel()
                    readyLogJob.cancel()
                    pending?.let { completePrepared(it) }
                }
            } finally {
                // A second complete has no effect, so this only matters on paths that returned
                // before ready was completed.
                loading.ready.complete(pending)
                synchronized(preparedLock) {
                    // The identity check keeps a newer loading from being cleared by this older
                    // job.
                    if (preparedLoading === loading) {
                        preparedLoading = null
                    }
                }
                // 失败后进入冷却；有退避延迟时安排重试，否则按冷却等待。
                val cooldownUntil = if (cooldown && isCurrentPreload(generation)) {
                    beginPreloadCooldown()
                } else null
                val delayMs = retryDelay
                if (delayMs != null) {
                    schedulePreloadRetry(scope, generation, attempt + 1, delayMs, cooldownUntil)
                } else if (cooldownUntil != null) {
                    if (waitNetwork) {
                        schedulePreloadRetryOnNetwork(scope, generation, attempt + 1, cooldownUntil)
                    }
                    scope.launch { clearPreloadCooldownAt(cooldownUntil) }
                }
            }
        }
    }

    class PreloadBackoffPlan(
        val delayMs: Long?,
        val waitNetwork: Boolean,
    )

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

    enum class PreparedState {
        WaitingConfirmation,
        Confirming,
        Showing,
        Consumed,
        Invalidated,
        ;

        /**
         * Consumed and Invalidated are final, and Showing is past the point where a session can be
         * withdrawn.
         */
        fun canInvalidateBeforeShow(): Boolean = this == WaitingConfirmation || this == Confirming
    }

    enum class PreparedRelease(val logValue: String, val keepsPrepared: Boolean) {
        /**
         * Only Refused keeps the prepared session. Unknown transport and timeout outcomes are
         * treated like a release.
         */
        Released("true", false),
        Refused("refused", true),
        UnknownTransport("unknown_transport", false),
        UnknownTimeout("unknown_timeout", false),
    }

    /**
     * generation ties a loading to the preparedGeneration it was started under, so results from
     * older loadings can be told apart.
     */
    class PreparedLoading(
        var generation: Long,
        val ready: CompletableDeferred<PreparedPending?> = CompletableDeferred(),
    )

}
