package com.yy.myuko.shared.presentation.ad

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.shared.domain.ad.PreparedRewardSession
import com.yy.myuko.shared.domain.ad.usecase.PreparedReleaseOutcome
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardSessionUseCase
import com.yy.myuko.shared.domain.auth.AccessTokenRenewer
import java.util.concurrent.CancellationException

import kotlinx.atomicfu.locks.SynchronizedObject
import kotlinx.atomicfu.locks.synchronized
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AdTaskRewardRunner(
  private val rewardedAdDispatchUseCase: RewardedAdDispatchUseCase,
  private val taskCompletionUseCase: AdTaskCompletionUseCase,
  private val runtimeState: AdEntryRuntimeState,
  private val log: Logger,
  private val tokenRenewer: AccessTokenRenewer?,
  private val preparedSessionUseCase: PreparedRewardSessionUseCase? = null,
  refreshBackoffConfig: (suspend () -> Unit)? = null,
  staleAdTimeoutMs: Long = REWARD_AD_TOTAL_TIMEOUT_MS,
  private val onRewardAdReady: (taskType: Int, taskId: String) -> Unit = { _, _ -> },
  private val onRewardAdNotReady: (taskType: Int, taskId: String) -> Unit = { _, _ -> },
) {
  private val preparedLock = SynchronizedObject()
  private val refreshBackoffConfig = refreshBackoffConfig
  private val preloadLog: Logger = log
  private var preloadJob: Job? = null
  private var preloadScope: CoroutineScope? = null
  private var orientationRenewJob: Job? = null
  private var preparedPaused = false
  private val readyPendings = mutableSetOf<PreparedPending>()

  // state is a var changed under preparedLock, so it is read under the same lock.
  private fun preparedState(pending: PreparedPending): PreparedState = synchronized(preparedLock) {
    pending.state
  }

  private fun refreshBackoffConfigIn(scope: CoroutineScope) {
    val refreshBackoffConfig = refreshBackoffConfig ?: return
    scope.launch {
      refreshBackoffConfig()
    }
  }

  private fun PreparedRewardRefreshFailure.logValue(): String = when (this) {
    PreparedRewardRefreshFailure.Backpressure -> "backpressure"
    is PreparedRewardRefreshFailure.Http -> code
    PreparedRewardRefreshFailure.Timeout -> "timeout"
    is PreparedRewardRefreshFailure.Transport -> type
  }

  // Timeout and Transport count as network failures; Http and Backpressure do not.
  private val PreparedRewardRefreshFailure.isNetwork: Boolean
    get() = this is PreparedRewardRefreshFailure.Timeout ||
      this is PreparedRewardRefreshFailure.Transport

  // Without a use case this reports Refused, which keeps the prepared session. A release taking
  // over 3000 ms yields null and maps to UnknownTimeout.
  private suspend fun releasePreparedSignature(session: PreparedRewardSession): PreparedRelease {
    val useCase = preparedSessionUseCase ?: return PreparedRelease.Refused
    return when (
      withTimeoutOrNull(3000L) {
        useCase.release(session)
      }
    ) {
      PreparedReleaseOutcome.Released -> PreparedRelease.Released
      PreparedReleaseOutcome.Refused -> PreparedRelease.Refused
      PreparedReleaseOutcome.Unknown -> PreparedRelease.UnknownTransport
      null -> PreparedRelease.UnknownTimeout
    }
  }

  private suspend fun renewTokenIfExpiring(trigger: String) {
    val renewer = tokenRenewer ?: return
    val completed = try {
      renewer.renewIfExpiring()
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (error: Exception) {
      log.w { "token renew before=$trigger failed: ${error::class.simpleName}" }
      false
    }
    // A failed renew returns false, so this line is logged only when a renew actually completed.
    if (completed) {
      preloadLog.i { "RewardAdPreload token_renewed before=$trigger reason=expiring" }
    }
  }

  private suspend fun renewTokenNow(): Boolean {
    val renewer = tokenRenewer ?: return false
    return try {
      renewer.renewNow()
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (error: Exception) {
      log.w { "token renew now failed: ${error::class.simpleName}" }
      false
    }
  }

  private fun requestOrientationRenew() {
    val scope = preloadScope ?: return
    // Debounce (600ms): a fold/rotation can bounce through several configuration changes in quick
    // succession; cancelling the pending job means only the settled state triggers one renew.
    // The job is lazy: it is started only once registered, and cancelled instead while prepared
    // preload is paused.
    //
    // Task-center-on-screen gate: re-checked at fire time, after the debounce delay, so no renew
    // runs for a task center that is no longer on screen.
    val renewJob = scope.launch(start = CoroutineStart.LAZY) {
      delay(600L)
      if (!isTaskCenterOnScreen()) {
        preloadLog.i {
          "RewardAdPreload orientation renew=skipped reason=left_task_center"
        }
        return@launch
      }
      // Only an idle preload is restarted; a busy one is left alone.
      if (isPreloadIdle()) {
        restartPreload("orientation")
      }
    }
    // Checking the pause flag and registering the job under one lock means a concurrent pause
    // either sees this job or this call sees the pause. The previous job is always cancelled, so
    // at most one renew is pending.
    val paused = synchronized(preparedLock) {
      orientationRenewJob?.cancel()
      val paused = preparedPaused
      orientationRenewJob = if (paused) null else renewJob
      paused
    }
    // The job is started or cancelled outside the lock, so its body never runs while preparedLock
    // is held.
    if (!paused) {
      renewJob.start()
    } else {
      renewJob.cancel()
    }
  }

  // keepsPrepared is true only for Refused. Both unknown outcomes are treated like a release, so
  // the prepared session is not kept.
  enum class PreparedRelease(val logValue: String, val keepsPrepared: Boolean) {
    Released("true", false),
    Refused("refused", true),
    UnknownTransport("unknown_transport", false),
    UnknownTimeout("unknown_timeout", false),
  }

  data class PreparedPending(
    val deferred: CompletableDeferred<Boolean>,
    val scope: CoroutineScope,
    val identity: String,
    var state: PreparedState = PreparedState.WaitingConfirmation,
  )

  enum class PreparedState {
    WaitingConfirmation,
    Confirming,
    Showing,
    Consumed,
    Invalidated,
    ;

    /**
     * Only states before Showing can be invalidated; Showing, Consumed and Invalidated return
     * false.
     */
    fun canInvalidateBeforeShow(): Boolean = this == WaitingConfirmation || this == Confirming
  }
}
