package com.yy.myuko.shared.presentation.ad

import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.rdic.isRdicOpNotRegistered
import com.yy.myuko.shared.data.clock.serverCorrectedNowMs
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.PreparedRewardSession
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardError
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AdTaskRewardRunner(
    internal val adOverlay: RewardedAdOverlay,
    private val preparedAdOverlay: PreparedRewardAdOverlay?,
    internal val windowOrientations: StateFlow<AdOrientation>?,
    private val appVisible: StateFlow<Boolean>?,
    private val debugPreparedMarginSeconds: () -> Long?,
    private val isOnline: StateFlow<Boolean>?,
    private val backoffEnabled: () -> Boolean,
) {
    private var deferredPreloadJob: Job? = null
    private var loadingDepth: Int = 0
    private var orientationJob: Job? = null
    private var orientationRenewJob: Job? = null
    internal var preloadCooldown: Boolean = false
    internal var preloadCooldownToken: Long = 0L
    internal var preparedGeneration: Long = 0L
    private var preparedLoading: PreparedLoading? = null
    internal var preparedPaused: Boolean = false
    private var preparedPending: PreparedPending? = null
    private var restartAfterRun: Boolean = false
    private var taskRunClaiming: Boolean = false
    private var taskRunCorrelationId: String? = null
    internal var taskRunInFlight: Boolean = false

    internal val retryBudget = PreloadRetryBudget()
    private val _loadingTaskCode = MutableStateFlow<AdTaskCode?>(null)
    internal val preparedLock = Any()
    internal val log = Logger.withTag("AdTaskRewardRunner")
    internal val preloadLog = Logger.withTag("RewardAdPreload")
    private var nowEpochSeconds: () -> Long = { serverCorrectedNowMs() / 1000L }
    private var windowOrientation: AdOrientation? = null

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
        Invalidated;

        /**
         * Showing, Consumed and Invalidated sessions are left alone unless the caller passes
         * allowShowing for Showing.
         */
        fun canInvalidateBeforeShow(): Boolean = this == WaitingConfirmation || this == Confirming
    }

    /** 应用不可见时，把补载延后到可见再执行。 */
    internal fun deferPreloadUntilVisible(scope: CoroutineScope, trigger: String): Boolean {
        // No flow to watch means deferral is impossible, so the caller preloads now; returns true
        // below even when an earlier deferral already covers this trigger.
        val visible = appVisible ?: return false
        if (visible.value) return false
        // Created lazily so it only runs if the lock check installs it; a job that loses the race
        // is cancelled without ever running.
        val job = scope.launch(start = CoroutineStart.LAZY) { deferPreloadUntilVisibleJob(visible, trigger) }
        val started = synchronized(preparedLock) {
            val current = deferredPreloadJob
            if (current != null && current.isActive) {
                false
            } else {
                deferredPreloadJob = job
                true
            }
        }
        if (started) {
            preloadLog.i { "RewardAdPreload deferred trigger=$trigger reason=app_not_visible" }
            // Started outside the lock so the job's own code never runs while preparedLock is
            // held.
            job.start()
        } else {
            job.cancel()
        }
        return true
    }

    internal fun endPreloadCooldown(token: Long) {
        synchronized(preparedLock) {
            // A stale timer holding an older token must not end a cooldown that a newer one
            // started.
            if (token == preloadCooldownToken) preloadCooldown = false
        }
    }

    /** 结束本次任务运行，返回期间是否请求过重新开始。 */
    private fun finishTaskRun(): Boolean {
        // Clears the run flags and takes the restart request in one locked step, so a
        // markRestartAfterRun racing with the end of the run is either seen here or ignored.
        return synchronized(preparedLock) {
            taskRunInFlight = false
            taskRunClaiming = false
            taskRunCorrelationId = null
            val restart = restartAfterRun
            restartAfterRun = false
            restart
        }
    }

    private fun inFlightRejection(): Pair<String, String> {
        val claiming: Boolean
        val showing: Boolean
        val correlationId: String?
        synchronized(preparedLock) {
            claiming = taskRunClaiming
            showing = preparedPending?.state == PreparedState.Showing
            correlationId = taskRunCorrelationId
        }
        val adOnScreen = adOverlay.onScreenAdCorrelationId.value != null
        val containerShown = correlationId != null &&
            adOverlay.adContainerShownEvents.replayCache.lastOrNull() == correlationId
        // A visible ad or a showing prepared session wins over the claiming and loading codes;
        // "loading" is returned only when nothing shows the run has moved past loading.
        if (!adOnScreen && !showing) {
            if (!claiming && !containerShown) {
                return "loading" to "\u5e7f\u544a\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019"
            }
            return "claiming" to "\u5956\u52b1\u9886\u53d6\u4e2d\uff0c\u8bf7\u7a0d\u5019"
        }
        return "ad_on_screen" to AdError.AnotherAdActive.userMessage()
    }

    /** 仅当 pending 仍是当前预备会话且处于可作废状态（或允许作废展示中的会话）时生效。 */
    private fun invalidatePrepared(
        pending: PreparedPending,
        reason: PreparedInvalidationReason,
        allowShowing: Boolean = false,
    ): Boolean {
        val previousState: PreparedState
        val applied: Boolean
        synchronized(preparedLock) {
            previousState = pending.state
            // The identity check makes a late call with a replaced session a no-op, so it cannot
            // drop the newer one.
            val invalidatable = pending.state.canInvalidateBeforeShow() ||
                (allowShowing && pending.state == PreparedState.Showing)
            if (preparedPending === pending && invalidatable) {
                // Bumping the generation makes any preload started under the old value fail
                // isCurrentPreload and discard its result.
                preparedGeneration += 1L
                pending.state = PreparedState.Invalidated
                preparedPending = null
                preparedLoading = null
                applied = true
            } else {
                applied = false
            }
        }
        logPreparedInvalidation(pending, previousState, reason, applied)
        if (applied) {
            // Cancel runs outside the lock and only for the call that actually invalidated, so the
            // handle is cancelled at most once per session here.
            preparedAdOverlay?.cancel(pending.handle, traceOutcome(reason))
        }
        return applied
    }

    private fun isCurrentPreload(generation: Long): Boolean {
        return synchronized(preparedLock) {
            generation == preparedGeneration && !preparedPaused
        }
    }

    internal fun isPreloadIdle(): Boolean {
        return synchronized(preparedLock) {
            !preparedPaused && preparedPending == null && preparedLoading == null && !taskRunInFlight
        }
    }

    private fun isPreparedInvalidated(pending: PreparedPending): Boolean {
        return synchronized(preparedLock) {
            pending.state == PreparedState.Invalidated
        }
    }

    private fun isUsable(session: PreparedRewardSession, marginSeconds: Long = 0L): Boolean {
        return session.available && session.shouldShow && !session.quotaExhausted &&
            session.nonce.isNotEmpty() && session.signature.isNotEmpty() &&
            session.placementId.isNotEmpty() &&
            session.expiresAt - marginSeconds > nowEpochSeconds()
    }

    /** 加载阶段进出计数；计数归零时才清除当前加载中的任务码。 */
    private fun loadingPhaseCallback(taskCode: AdTaskCode): (Boolean) -> Unit = { loading ->
        synchronized(preparedLock) {
            if (loading) {
                loadingDepth++
                _loadingTaskCode.value = taskCode
            } else {
                // Clamped so an extra "false" cannot drive the depth negative and throw off later
                // nesting.
                loadingDepth = (loadingDepth - 1).coerceAtLeast(0)
                if (loadingDepth == 0) {
                    // Clears only if no later task code has replaced this one.
                    _loadingTaskCode.compareAndSet(taskCode, null)
                }
            }
        }
    }

    private fun logPreparedInvalidation(
        pending: PreparedPending?,
        state: PreparedState?,
        reason: PreparedInvalidationReason,
        applied: Boolean,
    ) {
        if (pending != null && state != null) {
            log.d {
                "prepared invalidate nonce=" + toDiagnosticNonce(pending.session.nonce) +
                    " state=" + state + " reason=" + reason + " applied=" + applied
            }
        }
    }

    private fun markRestartAfterRun() {
        synchronized(preparedLock) {
            if (taskRunInFlight) restartAfterRun = true
        }
    }

    private fun markTaskRunClaiming() {
        synchronized(preparedLock) {
            if (taskRunInFlight) taskRunClaiming = true
        }
    }

    private fun markTaskRunRequest(correlationId: String) {
        synchronized(preparedLock) {
            if (taskRunInFlight) taskRunCorrelationId = correlationId
        }
    }

    private fun missingFields(session: PreparedRewardSession): String {
        val joined = buildList {
            if (session.nonce.isEmpty()) add("nonce")
            if (session.signature.isEmpty()) add("signature")
            if (session.placementId.isEmpty()) add("placementId")
        }.joinToString(",")
        // Reports "none" when all three fields are present, so a log line never has an empty field
        // list.
        return if (joined.isEmpty()) "none" else joined
    }

    private fun observeWindowOrientation(scope: CoroutineScope) {
        val existing = orientationJob
        // Repeated calls keep one collector while it is active.
        if (existing != null && existing.isActive) return
        val orientations = windowOrientations ?: return
        orientationJob = scope.launch {
            orientations.collect { onWindowOrientationChanged(it) }
        }
    }

    internal fun onWindowOrientationChanged(orientation: AdOrientation) {
        val changed: Boolean
        val pending: PreparedPending?
        synchronized(preparedLock) {
            // windowOrientation starts null, so the first value collected always counts as a
            // change.
            if (windowOrientation == orientation) {
                changed = false
                pending = null
            } else {
                windowOrientation = orientation
                pending = preparedPending
                changed = true
            }
        }
        if (!changed) return
        if (pending != null && pending.session.orientation != orientation) {
            if (invalidatePrepared(pending, PreparedInvalidationReason.OrientationChanged)) {
                log.d {
                    "prepared session dropped reason=orientation_changed signed=" +
                        pending.session.orientation + " window=" + orientation
                }
                // A renew is requested only when this call dropped the session; a lost race leaves
                // the newer state alone.
                requestOrientationRenew()
            }
        } else {
            val renewing = synchronized(preparedLock) {
                val renewJob = orientationRenewJob
                renewJob != null && renewJob.isActive
            }
            // With no session to drop, an active renew is asked again so it uses the new
            // orientation.
            if (renewing) requestOrientationRenew()
        }
    }

    /** 退避关闭或读取开关失败时返回 null；离线时改为等待网络恢复。 */
    private fun planPreloadBackoff(reason: String): PreloadBackoffPlan? {
        // A throwing switch is treated as off, so a broken flag disables backoff instead of
        // failing the preload.
        val enabled = runCatching { backoffEnabled() }.getOrDefault(false)
        if (!enabled) return null
        val online = isOnline
        // An unknown network state counts as online.
        val offline = online != null && !online.value
        val decision = retryBudget.onFailure(
            if (offline) "offline" else reason,
            !offline && reason == "server_slow",
        )
        // Offline never yields a timed retry: it waits for the network, and only while the budget
        // still grants a retry (non-null delayMs).
        val waitNetwork = offline && decision.delayMs != null
        val next = if (waitNetwork) {
            "on_network"
        } else if (decision.delayMs != null) {
            "${decision.delayMs}ms"
        } else {
            "none"
        }
        preloadLog.i {
            "RewardAdPreload backoff reason=" + (if (offline) "offline" else reason) +
                " step=" + decision.step + " inWindow=" + decision.inWindow + "/" + decision.maxInWindow +
                " next=" + next
        }
        return PreloadBackoffPlan(if (offline) null else decision.delayMs, waitNetwork)
    }

    private fun prepareFailureReason(error: PreparedRewardError?, session: PreparedRewardSession?): String {
        // Checked in this order, so a technical error is tested for a missing op before it can
        // count as server_slow.
        if (error is PreparedRewardError.Unsupported) return "unsupported"
        if (error is PreparedRewardError.Technical && isRdicOpNotRegistered(error.cause)) {
            return "op_not_registered"
        }
        if (error is PreparedRewardError.Technical && isServerSlow(error.cause)) {
            return "server_slow"
        }
        if (error == null && session != null) {
            if (session.quotaExhausted) return "quota_exhausted"
            if (session.available && session.shouldShow) {
                // "incomplete" means the session is offered and not expired but lacked a required
                // field or came too close to expiry.
                if (session.expiresAt <= nowEpochSeconds()) return "expired"
                return "incomplete"
            }
            return "unavailable"
        }
        return "request_failed"
    }

    /** 提前失效的余量：调试值优先，否则取剩余有效期的一半，最多 200 秒。 */
    private fun preparedMarginSeconds(session: PreparedRewardSession): Long {
        val debugMargin = debugPreparedMarginSeconds()
        if (debugMargin != null) {
            preloadLog.i { "RewardAdPreload debug_margin seconds=$debugMargin" }
            // The debug value is returned as is, without the 200-second cap.
            return debugMargin
        }
        // Example: 300 seconds left gives 150; 1000 left gives 200; already expired gives 0.
        return minOf(200L, (session.expiresAt - nowEpochSeconds()).coerceAtLeast(0L) / 2)
    }
}
