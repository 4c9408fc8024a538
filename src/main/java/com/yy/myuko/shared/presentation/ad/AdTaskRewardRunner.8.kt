package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale

class AdTaskRewardRunner(
    internal val adOverlay: RewardedAdOverlay,
    private val adSdkReadyGate: AdSdkReadyGate,
    val loadingTaskCode: StateFlow<AdTaskCode?>,
    val taskRewardSlotDenied: StateFlow<Boolean>,
    /** Whether the window orientation is known yet; preloading waits until it is. */
    private val windowOrientationKnown: StateFlow<Boolean>? = null,
    internal val retryBudget: PreloadRetryBudget,
) {
    internal val preparedLock = Any()
    /** 持有 [preparedLock] 读写。 */
    private var preparedPending: PreparedPending? = null
    /** 离开任务中心后剩余的续下次数。持有 [preparedLock] 读写。 */
    private var renewalsLeftAfterLeave: Int = 0
    /** 任务中心至少进入过一次。持有 [preparedLock] 读写。 */
    private var taskCenterVisited: Boolean = false
    /** 任务中心 UI 当前仍在显示的宿主页面。 */
    private val taskCenterOnScreenOwners = mutableSetOf<Any>()
    /** 持有 [preparedLock] 读写。 */
    private var deferredPreloadJob: Job? = null
    /** 网络就绪复试任务。持有 [preparedLock] 读写。 */
    private var networkRetryJob: Job? = null
    /** [preload] 传入的作用域。 */
    private var preloadScope: CoroutineScope? = null
    /** 宿主窗口方向变更的续下任务。 */
    private var orientationRenewJob: Job? = null

    internal var preloadCooldown: Boolean = false
    internal var preloadCooldownToken: Long = 0L
    internal var preparedGeneration: Long = 0L
    internal var preparedPaused: Boolean = false
    internal var taskRunInFlight: Boolean = false

    /** Current time in epoch seconds. */
    internal var nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 }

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
         * Only states before showing can be invalidated this way.
         */
        fun canInvalidateBeforeShow(): Boolean =
            this == WaitingConfirmation || this == Confirming
    }

    internal fun stillWantsNetworkRetry(generation: Long): Boolean =
        synchronized(preparedLock) {
            // A retry scheduled for one generation stops once the generation moves on, preloading
            // is paused, or a task run is in flight.
            generation == preparedGeneration && !preparedPaused && !taskRunInFlight
        }

    /** Returns the reason a renewal is refused, or null after consuming one renewal. */
    internal fun takeExpiryRenewal(): String? =
        synchronized(preparedLock) {
            // Renewals are unlimited and consume nothing while any task center owner is on screen.
            // After it leaves, only the count set by ensurePreloaded remains. Before the first
            // visit, or after clearPrepared, every renewal is refused.
            if (!taskCenterVisited) {
                "task_center_not_visited"
            } else if (taskCenterOnScreenOwners.isEmpty()) {
                if (renewalsLeftAfterLeave <= 0) {
                    "left_task_center"
                } else {
                    renewalsLeftAfterLeave--
                    null
                }
            } else {
                null
            }
        }

    /**
     * Only a message matching a definite rejection hint, without a failure marker or an
     * already-granted hint, and not a 409, counts as a server rejection; anything else is
     * treated as still confirming.
     */
    private fun taskCompleteRejection(message: String?, httpStatus: Int?, pendingMessage: String?): AdTaskOutcome {
        val trimmed = message?.trim() ?: ""
        // A 409 never counts as a rejection, whatever the message says. A null message becomes
        // empty and is matched like any other text.
        val definiteRejection = httpStatus != 409 &&
            DEFINITE_REJECTION_HINTS.any { trimmed.contains(it) } &&
            !trimmed.contains("\u5931\u8d25") &&
            ALREADY_GRANTED_HINTS.none { trimmed.contains(it) }
        if (definiteRejection) {
            return AdTaskOutcome.Failed(trimmed, AdTaskFailureKind.ServerRejected)
        }
        // Anything that is not a definite rejection is reported as still confirming, with the
        // caller's pending message or the built-in default.
        return AdTaskOutcome.TimedOut(
            pendingMessage ?: "\u5956\u52b1\u786e\u8ba4\u4e2d\uff0c\u7a0d\u540e\u5230\u8d26",
        )
    }

    private fun toFailureKind(error: AdError): AdTaskFailureKind =
        when {
            // Singleton errors are compared with ==, and errors carrying data are matched by type.
            error == AdError.Preparing || error == AdError.AnotherAdActive -> AdTaskFailureKind.Busy
            error == AdError.QuotaExhausted -> AdTaskFailureKind.DailyLimit
            error is AdError.UserClosed || error is AdError.CredentialExpired -> AdTaskFailureKind.NotWatched
            error is AdError.PreparedRejected || error is AdError.ClaimRejected -> AdTaskFailureKind.ServerRejected
            else -> AdTaskFailureKind.Other
        }

    private fun traceOutcome(reason: PreparedInvalidationReason): String? =
        when (reason) {
            PreparedInvalidationReason.Expired -> "expired"
            PreparedInvalidationReason.NearExpiry -> "near_expiry"
            PreparedInvalidationReason.Replaced -> "replaced"
            PreparedInvalidationReason.ConfirmationCancelled -> null
            else -> "invalidated_" + reason.name.lowercase(Locale.ROOT)
        }

    private fun tryBeginTaskRun(): Boolean =
        synchronized(preparedLock) {
            // The check and the set happen under one lock, so only one caller can begin a run. A
            // run is also refused while a prepared ad is Showing.
            if (!taskRunInFlight && preparedPending?.state != PreparedState.Showing) {
                taskRunInFlight = true
                true
            } else {
                false
            }
        }

    private suspend fun <T> withClickLoadingPhase(
        showLoading: Boolean,
        placement: String,
        message: String,
        block: suspend () -> T,
    ): T {
        if (!showLoading) return block()
        // Unlike withPreparedWaitToast, the host orientation is not locked here.
        return withAdLoadingPhase(
            adOverlay.adContainerShownEvents,
            message,
            loadingPhaseCallback(placement),
            AdHostOrientationLock.noop,
            block,
        )
    }

    private suspend fun <T> withPreparedWaitToast(
        showLoading: Boolean,
        placement: String,
        message: String,
        block: suspend () -> T,
    ): T {
        if (!showLoading) return block()
        return withAdLoadingPhase(
            adOverlay.adContainerShownEvents,
            message,
            loadingPhaseCallback(placement),
            adOverlay.hostOrientationLock,
            block,
        )
    }

    fun clearPrepared() {
        synchronized(preparedLock) {
            preparedPaused = true
            preloadCooldown = false
            // Bumping the token means a token value captured before this call no longer matches.
            preloadCooldownToken += 1L
            taskCenterVisited = false
            renewalsLeftAfterLeave = 0
            // Pending jobs are cancelled under the lock before the session is cleared.
            orientationRenewJob?.cancel()
            orientationRenewJob = null
            deferredPreloadJob?.cancel()
            deferredPreloadJob = null
            networkRetryJob?.cancel()
            networkRetryJob = null
        }
        retryBudget.reset()
        preloadScope = null
        clearPreparedSession(PreparedInvalidationReason.Cleared)
    }

    fun ensurePreloaded() {
        val cooldown = synchronized(preparedLock) {
            taskCenterVisited = true
            // Entering the task center grants exactly one expiry renewal for after it is left.
            renewalsLeftAfterLeave = 1
            preloadCooldown
        }
        preloadScope?.let { refreshBackoffConfigIn(it) }
        val orientationKnown = windowOrientationKnown
        // A null orientation flow counts as known.
        if ((orientationKnown == null || orientationKnown.value) && !cooldown && isPreloadIdle()) {
            restartPreload("enter")
        }
    }

    fun isRewardedAdAvailable(): Boolean = adSdkReadyGate.isSupported()

    internal fun isTaskCenterOnScreen(): Boolean =
        synchronized(preparedLock) {
            taskCenterOnScreenOwners.isNotEmpty()
        }

    fun onTaskCenterVisibilityChanged(visible: Boolean, owner: Any) {
        val becameVisible = synchronized(preparedLock) {
            // Owners are a set, so repeated visible calls from one owner count once. Preloading is
            // triggered only when the set goes from empty to non-empty.
            val wasEmpty = taskCenterOnScreenOwners.isEmpty()
            if (visible) {
                taskCenterOnScreenOwners.add(owner)
            } else {
                taskCenterOnScreenOwners.remove(owner)
            }
            visible && wasEmpty
        }
        if (becameVisible) {
            ensurePreloaded()
        }
    }

    fun preload(scope: CoroutineScope) {
        synchronized(preparedLock) {
            preparedPaused = false
            preloadCooldown = false
            preloadCooldownToken += 1L
        }
        preloadScope = scope
        refreshBackoffConfigIn(scope)
        observeWindowOrientation(scope)
        val orientationKnown = windowOrientationKnown
        // With the orientation still unknown, preloading waits for it instead of starting now.
        if (orientationKnown != null && !orientationKnown.value) {
            awaitWindowOrientationThenPreload(scope, orientationKnown)
            return
        }
        startPreload(scope, "login")
    }

    companion object {
        private val DEFINITE_REJECTION_HINTS: List<String>
        private val ALREADY_GRANTED_HINTS: List<String>
    }
}
