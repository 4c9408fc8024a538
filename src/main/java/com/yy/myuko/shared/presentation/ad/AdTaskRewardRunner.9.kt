package com.yy.myuko.shared.presentation.ad

import arrow.core.left

import co.touchlab.kermit.Logger
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.AdSlot.TaskReward
import com.yy.myuko.shared.domain.ad.usecase.ObserveAdRewardUseCase
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import java.util.concurrent.CancellationException

import kotlin.time.TimeSource

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.produceIn

class AdTaskRewardRunner(
    private val observeAdReward: ObserveAdRewardUseCase,
    private val taskRewardSlotMemo: TaskRewardSlotMemo? = null,
) {
    private val _taskRewardSlotDenied = MutableStateFlow(false)
    internal val log: Logger = Logger.withTag("AdTaskRewardRunner")

    fun isRewardedAdAvailable(): Boolean = observeAdReward.isAvailable

    fun run(
        code: AdTaskCode,
        withLoadingToast: Boolean = false,
    ): Flow<AdTaskOutcome> = channelFlow {
        val uncertainCheckResult = "本次结果暂未确认，请稍后刷新查看"
        val timeoutConfirming = "奖励确认中，稍后到账"
        // Checked before the single-flight guard, so an unsupported platform never takes the slot
        // and needs no release.
        if (!isRewardedAdAvailable()) {
            log.d { "task reward run rejected reason=platform_unsupported taskCode=${code.value}" }
            send(AdTaskOutcome.Failed("当前设备暂不支持看视频领奖励"))
            return@channelFlow
        }
        // Single-flight guard: only one task ad runs at a time.
        if (!tryBeginTaskRun()) {
            // Returns before the try block, so finishTaskRun is not called for a run that never
            // took the slot.
            val (phase, busyMessage) = inFlightRejection()
            log.d { "task reward run rejected reason=already_in_flight phase=$phase taskCode=${code.value}" }
            send(AdTaskOutcome.Failed(busyMessage, kind = AdTaskFailureKind.Busy))
            return@channelFlow
        }
        // Subscribed before the request is sent, with an unlimited buffer and produced into this
        // scope, so settle, timeout or reject events that arrive while the ad plays are queued for
        // awaitResolution instead of lost. Cancelled in finally.
        val admission = merge(
            observeAdReward.settled(TaskReward).map { Resolution.Accepted(it) },
            observeAdReward.timeouts(TaskReward).map { Resolution.TimedOut(it) },
            observeAdReward.rejected(TaskReward).map { Resolution.Rejected(it) },
        ).buffer(Channel.UNLIMITED).produceIn(this)

        // One mark is shared by the watchdog and awaitClaimResult, so both measure elapsed time
        // from the same instant.
        val started = TimeSource.Monotonic.markNow()
        var watchdog: Job? = null
        try {
            val request = AdRequest(
                slot = TaskReward,
                placementLabel = code.value,
            )
            markTaskRunRequest(request.correlationId)
            // Launched in the channelFlow scope and cancelled in finally, so it cannot outlive
            // this run.
            watchdog = launch {
                watchTaskRunDeadline(request, started)
            }
            val sdkResult = try {
                withClickLoadingPhase(
                    enabled = withLoadingToast,
                    taskCode = code,
                    correlationId = request.correlationId,
                ) {
                    awaitClaimResult(
                        taskCode = code,
                        withLoadingToast = withLoadingToast,
                        request = request,
                        started = started,
                    )
                }
            } catch (cancelled: CancellationException) {
                // If the caller is still active, report the aborted session as NoFill instead of rethrowing.
                if (!currentCoroutineContext().isActive) throw cancelled
                log.w { "task reward session aborted before sdk outcome, caller still active taskCode=${code.value}" }
                AdError.NoFill().left()
            }
            // Runs for both the Left and Right results, including the NoFill produced by an
            // aborted session.
            markTaskRunClaiming()
            sdkResult.fold(
                ifLeft = { error ->
                    when {
                        // User abandoned the ad → neutral outcome, no failure toast.
                        // A plain close falls through to the Failed path.
                        error is AdError.UserClosed && error.userAbandoned -> {
                            send(AdTaskOutcome.Abandoned)
                        }
                        error is AdError.ClaimResultUncertain -> {
                            // Caller-nonce task codes get a Failed outcome with kind Other. All
                            // other codes get TimedOut with the error's own message.
                            val message = if (code in AdTaskCode.nonceToCallerCodes) {
                                log.i { "task reward claim uncertain taskCode=${code.value} nonce=${error.nonce.toDiagnosticNonce()} cause=${error.cause::class.simpleName}" }
                                AdTaskOutcome.Failed(
                                    message = uncertainCheckResult,
                                    kind = AdTaskFailureKind.Other,
                                )
                            } else {
                                log.i { "task reward claim uncertain taskCode=${code.value} nonce=${error.nonce.toDiagnosticNonce()} cause=${error.cause::class.simpleName}" }
                                AdTaskOutcome.TimedOut(error.userMessage())
                            }
                            send(message)
                        }
                        else -> {
                            // A denial is recorded only for runs without the loading toast. Any
                            // success later clears both the flag and the memo.
                            if (error == AdError.NotEnabled && !withLoadingToast) {
                                _taskRewardSlotDenied.value = true
                                taskRewardSlotMemo?.recordDenied()
                            }
                            val message = if (error == AdError.Preparing) {
                                "上一次奖励正在发放，请稍后再试"
                            } else {
                                error.userMessage()
                            }
                            send(AdTaskOutcome.Failed(message, kind = error.toFailureKind()))
                        }
                    }
                },
                ifRight = { success ->
                    _taskRewardSlotDenied.value = false
                    taskRewardSlotMemo?.clearDenied()
                    when (success) {
                        is AdSuccess.Rewarded -> {
                            settleClaim(code, success.nonce, pending = false, message = null)
                        }

                        is AdSuccess.Recorded -> when {
                            code == AdTaskCode.dailySignDouble -> {
                                // The daily double sign-in bonus is reported as still confirming.
                                send(AdTaskOutcome.TimedOut(timeoutConfirming))
                            }

                            code in AdTaskCode.nonceToCallerCodes -> {
                                send(AdTaskOutcome.Watched(success.nonce))
                            }

                            else -> complete(code, success.nonce, message = null)
                        }

                        is AdSuccess.PendingReward -> {
                            // Tell the caller the reward is still being confirmed.
                            send(AdTaskOutcome.Pending(timeoutConfirming))
                            // Waits up to 35_000 ms. A null result (deadline hit) is handled the
                            // same as a TimedOut resolution below.
                            val settled = withTimeoutOrNull(35_000L) {
                                awaitResolution(admission, success)
                            }
                            when (settled) {
                                is Resolution.Rejected -> {
                                    // A blank or missing server reason falls back to the default
                                    // message.
                                    val userMessage = settled.reason.blankToNull()
                                        ?: "本次奖励未发放，请稍后再试"
                                    send(AdTaskOutcome.Failed(userMessage, kind = AdTaskFailureKind.ServerRejected))
                                }
                                else -> {
                                    // The claim is settled as pending with the confirming message
                                    // when nothing arrived or a timeout arrived. For example, an
                                    // Accepted resolution at 10 s gives pending = false and no
                                    // message.
                                    val timedOut = settled == null || settled is Resolution.TimedOut
                                    settleClaim(
                                        taskCode = code,
                                        nonce = success.nonce,
                                        pending = timedOut,
                                        message = if (timedOut) timeoutConfirming else null,
                                    )
                                }
                            }
                        }

                        // Guest: the ad was watched but no reward is claimed.
                        is AdSuccess.GuestWatched -> {
                            send(AdTaskOutcome.GuestWatched)
                        }
                    }
                },
            )
        } finally {
            // Release the session and preload the next ad.
            admission.cancel()
            watchdog?.cancel()
            // Preload restarts only when finishTaskRun returns true.
            if (finishTaskRun()) restartPreload("after_ad")
        }
    }

}
