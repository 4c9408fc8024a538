package com.yy.myuko.shared.presentation.ad

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardConfirmationDecision
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardSessionUseCase
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.usecase.CompleteTaskUseCase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope

class AdTaskRewardRunner(
    private val completeTask: CompleteTaskUseCase,
) {
    private var preparedLoading: PreparedLoading? = null
    private var preparedPending: PreparedPending? = null
    /**
     * Guards preparedLoading, preparedPending and their state changes; read and write both only
     * inside synchronized(preparedLock).
     */
    private val preparedLock = Any()
    private val log: Logger = Logger.withTag("AdTaskRewardRunner")
    private val preloadLog: Logger = Logger.withTag("RewardAdPreload")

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

    class PreparedLoading(
        var generation: Long,
        val ready: CompletableDeferred<PreparedPending> = CompletableDeferred(),
    )

    enum class PreparedState {
        WaitingConfirmation,
        Confirming,
        Showing,
        Consumed,
        Invalidated,
        ;

        /**
         * Showing, Consumed and Invalidated return false, so a session already on screen or
         * finished cannot be invalidated by this path.
         */
        fun canInvalidateBeforeShow(): Boolean = this == WaitingConfirmation || this == Confirming
    }

    // Completes the task and sends the outcome to scope. A failure that is not an explicit
    // server rejection is reported as timed out, since the reward may still arrive later.
    private suspend fun complete(
        scope: ProducerScope<AdTaskOutcome>,
        taskCode: String,
        nonce: String,
        fallbackMessage: String? = null,
    ) {
        when (val result = completeTask(taskCode = taskCode, nonce = nonce)) {
            is Either.Right -> {
                log.i {
                    "task complete result=success taskCode=$taskCode nonce=${nonce.toDiagnosticNonce()} " +
                        "success=${result.value.success} rewardType=${result.value.rewardType} " +
                        "amount=${result.value.rewardAmount} message=${result.value.message}"
                }
                scope.send(
                    if (result.value.success) {
                        AdTaskOutcome.Granted(result.value.message.blankToNull())
                    } else {
                        // A Right with success=false counts as a rejection with no HTTP code.
                        taskCompleteRejection(
                            message = result.value.message,
                            httpCode = null,
                            fallbackMessage = fallbackMessage,
                        )
                    },
                )
            }

            is Either.Left -> {
                val explicit = isExplicitServerRejection(result.value)
                // httpCode stays null unless the error is a Generic wrapping an Http network
                // error.
                val httpCode = (result.value as? WelfareError.Generic)
                    ?.error
                    ?.let { error ->
                        error as? GenericError.Network.Http
                    }?.code
                val outcome = if (explicit) {
                    taskCompleteRejection(
                        message = result.value.message,
                        httpCode = httpCode,
                        fallbackMessage = fallbackMessage,
                    )
                } else {
                    // fallbackMessage, when given, replaces the default settling text.
                    AdTaskOutcome.TimedOut(fallbackMessage ?: "奖励确认中，稍后到账")
                }
                log.i {
                    "task complete result=failed taskCode=$taskCode nonce=${nonce.toDiagnosticNonce()} " +
                        "code=${diagnosticCode(result.value)} explicit=$explicit " +
                        "timedOutPath=${fallbackMessage != null} message=${result.value.message}" +
                        if (outcome is AdTaskOutcome.TimedOut) " downgraded=settling" else " shown=reason"
                }
                scope.send(outcome)
            }
        }
    }

    private fun completePrepared(pending: PreparedPending) {
        synchronized(preparedLock) {
            // Identity check: a pending session that was replaced or invalidated in the meantime
            // must not clear the newer session that now occupies the slots.
            if (preparedPending === pending) {
                pending.state = PreparedState.Consumed
                preparedPending = null
                // Both slots are reset together so no loading entry outlives the pending session
                // it produced.
                preparedLoading = null
            }
        }
    }

    // Confirms the prepared session; when the user is not logged in, renews the token once and confirms again.
    private suspend fun confirmPreparedRenewingOnce(
        sessionUseCase: PreparedRewardSessionUseCase,
        pending: PreparedPending,
        token: String,
    ): PreparedRewardConfirmationDecision? {
        // getOrNull turns a failed confirm into null for the caller.
        val decision = sessionUseCase.confirm(pending.session, token).getOrNull()
        if (decision !is PreparedRewardConfirmationDecision.NotLoggedIn) return decision
        val renewed = renewTokenNow()
        preloadLog.i {
            "RewardAdPreload confirm_not_logged_in renew=${if (renewed) "ok" else "failed"} " +
                "reconfirm=${if (renewed) "yes" else "no"} nonce=${pending.session.nonce.toDiagnosticNonce()}"
        }
        // Without a renewed token a retry would hit the same NotLoggedIn, so the decision's
        // withoutRenewal form is returned at once.
        if (!renewed) {
            return decision.withoutRenewal
        }
        // Any NotLoggedIn on the second attempt is reduced to withoutRenewal, so the token is
        // renewed at most once per call.
        return sessionUseCase.confirm(pending.session, token).getOrNull()
            ?.let { confirmed ->
                if (confirmed is PreparedRewardConfirmationDecision.NotLoggedIn) {
                    confirmed.withoutRenewal
                } else {
                    confirmed
                }
            }
    }

}
