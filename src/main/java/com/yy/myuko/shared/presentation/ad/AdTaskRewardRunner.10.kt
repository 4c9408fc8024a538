package com.yy.myuko.shared.presentation.ad

import arrow.core.Either
import com.yy.myuko.component.ktor.addressing.rdic.RdicTransportConnectState
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.PreparedRewardSession
import com.yy.myuko.shared.domain.ad.usecase.ObserveAdRewardUseCase
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardSessionUseCase
import com.yy.myuko.shared.domain.auth.AccessTokenRenewer
import com.yy.myuko.shared.domain.welfare.WelfareError
import com.yy.myuko.shared.domain.welfare.usecase.CompleteTaskUseCase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

/**
 * Runs a rewarded ad for a task and completes the task once the reward is confirmed.
 *
 * When no [PreparedRewardSessionUseCase] / [PreparedRewardAdOverlay] is supplied, the prepared-session
 * path stays off and only the plain [RewardedAdOverlay] show path is used.
 */
class AdTaskRewardRunner(
    private val overlay: RewardedAdOverlay,
    private val observeAdReward: ObserveAdRewardUseCase,
    private val completeTask: CompleteTaskUseCase,
    private val readyGate: AdSdkReadyGate,
    private val preparedRewardSession: PreparedRewardSessionUseCase? = null,
    private val preparedOverlay: PreparedRewardAdOverlay? = null,
    // Follows the prepared overlay's orientation unless a flow is passed in.
    private val windowOrientation: StateFlow<*>? = preparedOverlay?.windowOrientation,
    private val accountState: StateFlow<*>? = null,
    private val sessionState: StateFlow<*>? = null,
    private val accessTokenRenewer: AccessTokenRenewer? = null,
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val nowEpochSeconds: () -> Long = { Clock.System.now().epochSeconds },
    private val appForeground: StateFlow<*>? = null,
    private val preparedDisabled: () -> Boolean = { false },
    private val log: ((String) -> Unit)? = null,
    private val preloadRetryBudget: PreloadRetryBudget = PreloadRetryBudget(),
    private val transportDown: StateFlow<Boolean> = RdicTransportConnectState.isDown,
    private val forceTimeout: () -> Boolean = { false },
    private val completionOverride: () -> Either<WelfareError, Unit> = { Either.Right(Unit) },
    private val unavailableError: () -> WelfareError = { WelfareError.Unknown(null) },
    private val slotMemo: TaskRewardSlotMemo? = null,
) {

    companion object {
        /** Waits between repeated prepared-session load attempts. */
        val PREPARED_RETRY_BACKOFF_MS: List<Long> = listOf(5_000L, 15_000L, 30_000L, DEFAULT_MAX_SINGLE_WAIT_MS)

        /** Prepare failure codes after which the prepared session may be released. */
        val RELEASABLE_PREPARE_FAILURES: Set<String> = setOf("timeout", "not_ready")
    }

    /** Outcome of a reward confirmation, keyed by the nonce it belongs to. */
    sealed interface Resolution {
        /**
         * Every outcome carries its nonce, so a late result can be checked against the
         * confirmation it belongs to.
         */
        val nonce: String

        data class Settled(override val nonce: String) : Resolution

        /**
         * reason may be null when a rejection arrives without one.
         */
        data class Rejected(
            override val nonce: String,
            val reason: String?,
        ) : Resolution

        data class TimedOut(override val nonce: String) : Resolution
    }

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

    /** Result of releasing a prepared session; [keepsPrepared] tells whether it stays usable. */
    enum class PreparedRelease(val logValue: String, val keepsPrepared: Boolean) {
        /**
         * Only Refused keeps the session usable. Both Unknown results count as not kept, so a
         * session whose release outcome is unclear is never reused.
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
        Invalidated,
        ;

        /**
         * Only WaitingConfirmation and Confirming return true. Once a session is Showing, Consumed
         * or Invalidated, it can no longer be invalidated before the show.
         */
        fun canInvalidateBeforeShow(): Boolean = this == WaitingConfirmation || this == Confirming
    }

    // state is a var inside a data class. Changing it in place changes equals and hashCode, so
    // avoid using instances as set or map keys while their state moves.
    data class PreparedPending(
        val session: PreparedRewardSession,
        val handle: PreparedRewardAdOverlay.Handle,
        var state: PreparedState = PreparedState.WaitingConfirmation,
        val marginSeconds: Long,
    )

    // A plain class, so instances compare by identity. ready can complete with null, so every
    // waiter must handle the no-session case.
    class PreparedLoading(
        var generation: Long,
        val ready: CompletableDeferred<PreparedPending?> = CompletableDeferred(),
    )

    /** Next retry step: a delay in milliseconds, or waiting for the network to come back. */
    internal class PreloadBackoffPlan(
        val delayMs: Long?,
        val waitNetwork: Boolean,
    )
}
