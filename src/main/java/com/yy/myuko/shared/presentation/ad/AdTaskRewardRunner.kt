/*
 * Runs rewarded-video ad tasks and keeps a pool holding at most one prepared ad session for the
 * next click. preload or ensurePreloaded lead to startPreload, which fetches a signed session,
 * preloads its ad handle, stores it as preparedPending and watches its expiry. On failure it
 * retries with backoff, a cooldown or a wait for the network. run admits one task at a time, tries
 * the prepared session (confirm, then show) and falls back to a live request. It then maps the SDK
 * result to AdTaskOutcome values, completing the task or awaiting a server resolution. Pool state
 * lives under preparedLock, and preparedGeneration marks stale loads.
 */
package com.yy.myuko.shared.presentation.ad

import arrow.core.Either
import arrow.core.left
import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.rdic.isRdicOpNotRegistered
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdForceDebug
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdSlot.TaskReward
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.PreparedRewardSession
import com.yy.myuko.shared.domain.ad.usecase.ObserveAdRewardUseCase
import com.yy.myuko.shared.domain.ad.usecase.PreparedReleaseOutcome
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardConfirmationDecision
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardError
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardSessionUseCase
import com.yy.myuko.shared.domain.auth.AccessTokenRenewer
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.domain.welfare.usecase.CompleteTaskUseCase
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock

/**
 * 视频任务的领奖逻辑：广告播放与任务完成上报的协调，以及待命池（预加载会话）的状态管理。
 */
class AdTaskRewardRunner(
    internal val adOverlay: RewardedAdOverlay,
    private val observeAdReward: ObserveAdRewardUseCase,
    private val completeTask: CompleteTaskUseCase,
    private val adSdkReadyGate: AdSdkReadyGate,
    private val preparedSessionUseCase: PreparedRewardSessionUseCase?,
    private val preparedAdOverlay: PreparedRewardAdOverlay? = null,
    /** 横竖屏状态源。 */
    internal val windowOrientations: StateFlow<AdOrientation>? = preparedAdOverlay?.windowOrientation,
    /** 窗口朝向是否已实测知晓。 */
    private val windowOrientationKnown: StateFlow<Boolean>? = MutableStateFlow(false),
    /** App 是否在前台。 */
    private val appVisible: StateFlow<Boolean>? = MutableStateFlow(true),
    /** 令牌续期器。 */
    private val tokenRenewer: AccessTokenRenewer?,
    /** 待命池保鲜 TTL（秒）的运行时来源。 */
    internal val debugPreparedTtlSeconds: () -> Long? = { RewardPreparedDebugTtl.currentSeconds },
    /** 凭证放弃余量（秒）的运行时来源。 */
    private val debugPreparedMarginSeconds: () -> Long? = { RewardCredMarginDebug.currentSeconds },
    /** 网络是否可用。 */
    private val isOnline: StateFlow<Boolean>? = MutableStateFlow(true),
    private val backoffEnabled: () -> Boolean = { true },
    private val refreshBackoffConfig: (suspend () -> Unit)? = {},
    internal val retryBudget: PreloadRetryBudget = PreloadRetryBudget(),
    /** 传输链路中断时为 true。 */
    internal val transportDown: StateFlow<Boolean> = MutableStateFlow(false),
    // 调试用：强制领奖超时。
    private val forceRewardTimeout: () -> Boolean = { false },
    // 调试用：注入伪造的服务端领奖结论与任务完成错误。
    private val forceRewardOutcome: () -> Either<AdError, AdSuccess>? = {
        AdForceDebug.forcedRewardOutcome()
    },
    private val forceTaskCompleteError: () -> WelfareError? = {
        AdForceDebug.forcedTaskCompleteError()
    },
    /** 领奖接口失败的会话级记忆。 */
    private val taskRewardSlotMemo: TaskRewardSlotMemo? = null,
) {
    // PREPARED_RETRY_BACKOFF_MS is indexed by attempt number when backoff planning is off: attempt
    // 0 waits 5000 ms and attempt 3 gets no retry. Its last entry is also how long
    // clearPreloadCooldownAt waits. RELEASABLE_PREPARE_FAILURES holds the prepareFailureReason
    // values whose signed session is released at once. The two hint lists are matched by substring
    // in taskCompleteRejection. TASK_RUN_DEADLINE_MS only drives the watchdog log.
    companion object {
        /** 预加载失败后的重试间隔（毫秒）。 */
        val PREPARED_RETRY_BACKOFF_MS: List<Long> = listOf(5_000L, 15_000L, 60_000L)

        /** 可释放的预加载失败原因。 */
        val RELEASABLE_PREPARE_FAILURES: Set<String> = setOf("incomplete", "expired")

        /** 单次领奖运行的截止时长（毫秒）。 */
        private const val TASK_RUN_DEADLINE_MS = 90_000L

        /** 服务端明确拒绝领奖时提示文案中的关键词。 */
        private val DEFINITE_REJECTION_HINTS: List<String> = listOf(
            "\u4e0a\u9650", "\u6b21\u6570", "\u7528\u5b8c",
            "\u672a\u770b\u5b8c", "\u6ca1\u770b\u5b8c", "\u98ce\u63a7", "\u5f02\u5e38\u884c\u4e3a", "\u9891\u7e41",
            "\u7e41\u5fd9", "\u7a0d\u540e\u518d\u6765",
        )

        /** 奖励已发放时提示文案中的关键词。 */
        private val ALREADY_GRANTED_HINTS: List<String> = listOf(
            "\u5df2\u9886", "\u5df2\u5b8c\u6210",
            "\u5df2\u53d1\u653e", "\u5df2\u5230\u8d26", "\u91cd\u590d", "\u5df2\u4f7f\u7528", "\u5df2\u63d0\u4ea4",
        )
    }

    // Each reason is logged by logPreparedInvalidation and turned into the overlay cancel outcome
    // by traceOutcome. ConfirmationCancelled gives a null outcome. Reasons without their own
    // branch become invalidated_ plus the lowercase name.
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

    // One in-flight prepare. The first complete call on ready wins and later ones are ignored; it
    // carries the stored session, or null when the load failed, was superseded or was stale.
    // requestPreparedOrLive awaits it on click. clearPreparedSession overwrites generation with
    // the new generation, so the launched job can tell whether it is still current.
    class PreparedLoading(
        var generation: Long,
        val ready: CompletableDeferred<PreparedPending?> = CompletableDeferred(),
    )

    // Lifecycle of a prepared session: WaitingConfirmation, then Confirming via
    // beginPreparedConfirmation, then Showing via beginPreparedShow, then Consumed via
    // completePrepared. Invalidated can be entered from the first two states, and from Showing
    // only through invalidatePrepared with allowShowing. Each transition happens under
    // preparedLock and only for the current preparedPending.
    enum class PreparedState {
        WaitingConfirmation,
        Confirming,
        Showing,
        Consumed,
        Invalidated;

        /** 尚未开始展示的状态才可作废。 */
        fun canInvalidateBeforeShow(): Boolean = this == WaitingConfirmation || this == Confirming
    }

    // Result of planPreloadBackoff. delayMs is the retry wait and is null when offline.
    // waitNetwork is true only when offline and the budget still granted a retry.
    class PreloadBackoffPlan(
        val delayMs: Long?,
        val waitNetwork: Boolean,
    )

    // keepsPrepared is true only for Refused, so the near-expiry path keeps the session only when
    // the release was refused. Every other outcome, including an unknown transport or a timeout,
    // gives the session up for a live request. logValue is what the logs print.
    enum class PreparedRelease(val logValue: String, val keepsPrepared: Boolean) {
        Released("true", false),
        Refused("refused", true),
        UnknownTransport("unknown_transport", false),
        UnknownTimeout("unknown_timeout", false),
    }


    // The session currently in the pool. It is a data class, but the code compares instances with
    // ===. state is mutable and changed only under preparedLock. marginSeconds is fixed when the
    // pending is built and decides both the near-expiry check and when watchPreparedExpiry drops
    // the session.
    data class PreparedPending(
        val session: PreparedRewardSession,
        val handle: PreparedRewardAdOverlay.Handle,
        var state: PreparedState = PreparedState.WaitingConfirmation,
        val marginSeconds: Long,
    )

    /** Outcome of a reward confirmation, keyed by the nonce it belongs to. */
    sealed interface Resolution {
        val nonce: String

        /**
         * Settled and TimedOut carry only the nonce. Rejected also carries the server reason,
         * which run shows to the user when it is not blank.
         */
        data class Settled(override val nonce: String) : Resolution

        data class Rejected(
            override val nonce: String,
            val reason: String?,
        ) : Resolution

        data class TimedOut(override val nonce: String) : Resolution
    }

    // Lazy job launched by deferPreloadUntilVisible. At most one is active at a time, and
    // clearPrepared cancels it.
    private var deferredPreloadJob: Job? = null
    // Nesting count of loading-phase callbacks; the loading task code is cleared only when the
    // count drops back to zero.
    private var loadingDepth: Int = 0
    // Job waiting for connectivity before a preload retry. Each new wait cancels and replaces it,
    // and clearPrepared cancels it.
    private var networkRetryJob: Job? = null
    // Collector of windowOrientations started by observeWindowOrientation; it is not restarted
    // while active.
    private var orientationJob: Job? = null
    // Job that waits for windowOrientationKnown to turn true before the first preload.
    private var orientationKnownJob: Job? = null
    // Debounced renew job from requestOrientationRenew. While it is active,
    // onWindowOrientationChanged replaces it with a fresh one.
    private var orientationRenewJob: Job? = null
    // Set after a failed preload; while true, ensurePreloaded does not restart. The token is
    // bumped on each cooldown start, on preload and on clearPrepared, so only the matching
    // endPreloadCooldown clears the flag.
    internal var preloadCooldown: Boolean = false
    internal var preloadCooldownToken: Long = 0L
    // The running startPreload job. clearPreparedSession cancels it unless the current session is
    // Showing.
    private var preloadJob: Job? = null
    // Scope stored by preload and dropped by clearPrepared; restartPreload and
    // requestOrientationRenew do nothing while it is null.
    private var preloadScope: CoroutineScope? = null
    // Incremented on every clear or invalidation. A preload job or retry whose generation no
    // longer matches discards its work.
    internal var preparedGeneration: Long = 0L
    private var preparedLoading: PreparedLoading? = null
    // True after clearPrepared until the next preload. While set, no preload starts and retries
    // and renews are dropped.
    internal var preparedPaused: Boolean = false
    private var preparedPending: PreparedPending? = null
    // Renewals still allowed after the task center leaves the screen. ensurePreloaded sets it to
    // 1, clearPrepared sets it to 0, and takeExpiryRenewal spends it.
    private var renewalsLeftAfterLeave: Int = 0
    // Set by markRestartAfterRun during a run; finishTaskRun reads and clears it to decide whether
    // to preload again.
    private var restartAfterRun: Boolean = false
    // Set by ensurePreloaded and cleared by clearPrepared; without it, expiry renewals are
    // refused.
    private var taskCenterVisited: Boolean = false
    // Single-flight state of run. taskRunInFlight admits one run. taskRunClaiming marks that the
    // SDK result is being turned into an outcome, and taskRunCorrelationId holds the request id.
    // The last two are written only while a run is in flight, and finishTaskRun resets all three.
    private var taskRunClaiming: Boolean = false
    private var taskRunCorrelationId: String? = null
    internal var taskRunInFlight: Boolean = false

    private val _loadingTaskCode = MutableStateFlow<AdTaskCode?>(null)

    /** 当前正在领奖的任务。 */
    val loadingTaskCode: StateFlow<AdTaskCode?> = _loadingTaskCode.asStateFlow()

    // Set when a run without a loading toast ends with NotEnabled; cleared by any successful SDK
    // result.
    private val _taskRewardSlotDenied = MutableStateFlow(false)

    /** 任务奖槽是否已被服务端拒绝。 */
    val taskRewardSlotDenied: StateFlow<Boolean> = _taskRewardSlotDenied.asStateFlow()

    // Monitor for the pool fields, the task-run flags, the cooldown and taskCenterOnScreenOwners.
    // Overlay cancels and logging are done after it is released.
    internal val preparedLock = Any()
    internal val log: Logger = logger("AdTaskRewardRunner")
    internal val preloadLog: Logger = logger("RewardAdPreload")

    /** 待命池过期判断所用的当前 epoch 秒。 */
    private var nowEpochSeconds: () -> Long = { Clock.System.now().epochSeconds }
    // Last orientation applied by onWindowOrientationChanged, read under preparedLock. It starts
    // as Portrait until a different value is reported. Prepared sessions must match it to be kept
    // or shown.
    private var windowOrientation: AdOrientation = AdOrientation.Portrait
    // Owners currently reporting the task center on screen. As a set, it counts an owner reporting
    // twice only once.
    private val taskCenterOnScreenOwners = linkedSetOf<Any>()

    /** 等窗口朝向实测知晓后再预加载；已有等待中的任务时不重复启动。 */
    private fun awaitWindowOrientationThenPreload(scope: CoroutineScope, flow: StateFlow<Boolean>) {
        // Only one wait runs; a second preload call while it is pending adds nothing.
        if (orientationKnownJob?.isActive == true) {
            return
        }
        preloadLog.i { "RewardAdPreload wait_orientation slot=${TaskReward.code}" }
        orientationKnownJob = scope.launch {
            // Suspends until the flag is true, which is at once if it already is. Then it starts
            // the first preload with the login trigger, which never reuses a stored session.
            flow.first { it }
            startPreload(scope, "login")
        }
    }

    /** 进入预加载冷却，返回本次冷却的令牌。 */
    private fun beginPreloadCooldown(): Long = synchronized(preparedLock) {
        // Returns the new token. startPreload hands it to the scheduled retry or to
        // clearPreloadCooldownAt. Any later cooldown, preload or clearPrepared makes that token
        // stale.
        preloadCooldown = true
        ++preloadCooldownToken
    }

    private fun beginPreparedConfirmation(pending: PreparedPending): Boolean = synchronized(preparedLock) {
        // The identity check against preparedPending and the state check mean only one click can
        // move this session into Confirming. A second click, or a session already replaced, gets
        // false and falls back to live.
        if (preparedPending === pending && pending.state == PreparedState.WaitingConfirmation) {
            pending.state = PreparedState.Confirming
            true
        } else {
            false
        }
    }

    private fun beginPreparedShow(pending: PreparedPending): Boolean = synchronized(preparedLock) {
        // Only a session still Confirming may start showing. If it was invalidated during
        // confirmation, this returns false.
        if (preparedPending === pending && pending.state == PreparedState.Confirming) {
            pending.state = PreparedState.Showing
            true
        } else {
            false
        }
    }

    /**
     * 作废当前待命会话并推进世代号；传入的 [loading] 已不是当前加载时不处理，返回 false。
     * 正在展示的会话不取消其预加载任务。
     */
    private fun clearPreparedSession(
        reason: PreparedInvalidationReason,
        loading: PreparedLoading? = null,
    ): Boolean {
        // Values are collected inside the lock and used after it, so logging and the overlay
        // cancel run without holding preparedLock.
        var pending: PreparedPending? = null
        var state: PreparedState? = null
        var jobToCancel: Job? = null
        var invalidated: PreparedPending? = null
        val stale = synchronized(preparedLock) {
            // A loading passed in by startPreload that is no longer current means a clear ran in
            // between. Nothing is cleared, and the caller completes its ready with null.
            if (loading != null && this.preparedLoading !== loading) {
                true
            } else {
                // Every successful clear advances the generation. A new loading takes that number,
                // so its job stays current while older jobs see a mismatch. Without a loading,
                // preparedLoading is reset to null.
                val generation = ++preparedGeneration
                loading?.generation = generation
                this.preparedLoading = loading
                val current = preparedPending
                pending = current
                state = current?.state
                // A Showing session keeps its preload job, which is the job awaiting the handle's
                // result. Otherwise the job is detached here and cancelled after the lock.
                if (current?.state != PreparedState.Showing) {
                    jobToCancel = preloadJob
                    preloadJob = null
                }
                // Only WaitingConfirmation or Confirming sessions are dropped; a Showing session
                // stays as preparedPending.
                if (current != null && current.state.canInvalidateBeforeShow()) {
                    current.state = PreparedState.Invalidated
                    preparedPending = null
                    invalidated = current
                }
                false
            }
        }
        if (stale) {
            return false
        }
        jobToCancel?.cancel()
        val invalidatedPending = invalidated
        logPreparedInvalidation(pending, state, reason, invalidatedPending != null)
        if (invalidatedPending != null) {
            preparedAdOverlay?.cancel(invalidatedPending.handle, traceOutcome(reason))
        }
        return true
    }

    // Completes the task and sends the outcome to scope. A failure that is not an explicit
    // server rejection is reported as timed out, since the reward may still arrive later.
    private suspend fun complete(
        scope: ProducerScope<AdTaskOutcome>,
        taskCode: String,
        nonce: String,
        fallbackMessage: String? = null,
    ) {
        // A debug-forced WelfareError replaces the network call when set. Otherwise completeTask
        // runs with the nonce from the watched ad.
        when (val result = forceTaskCompleteError()?.left() ?: completeTask(taskCode = taskCode, nonce = nonce)) {
            is Either.Right -> {
                log.i {
                    "task complete result=success taskCode=$taskCode nonce=${nonce.toDiagnosticNonce()} " +
                        "success=${result.value.success} rewardType=${result.value.rewardType} " +
                        "amount=${result.value.rewardAmount} message=${result.value.message}"
                }
                // A reply with success false still goes through taskCompleteRejection. It becomes
                // a failure only when its message reads as a definite rejection, and otherwise
                // becomes TimedOut with the fallback or a default text.
                scope.send(
                    if (result.value.success) {
                        AdTaskOutcome.Granted(result.value.message.blankToNull())
                    } else {
                        taskCompleteRejection(
                            message = result.value.message,
                            httpCode = null,
                            fallbackMessage = fallbackMessage,
                        )
                    },
                )
            }

            is Either.Left -> {
                // The HTTP code, when there is one, lets taskCompleteRejection exclude a 409 from
                // the rejection path.
                val explicit = isExplicitServerRejection(result.value)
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
                    // A failure that is not explicit never becomes a rejection here; the user gets
                    // the fallback message or a default confirming text.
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
            // Only the current pending is consumed; if it was already replaced or invalidated, the
            // pool is left untouched. Clearing preparedLoading too lets isPreloadIdle report idle
            // after a shown ad.
            if (preparedPending === pending) {
                pending.state = PreparedState.Consumed
                preparedPending = null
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
        // A failed confirm call yields null, which requestPreparedOrLive treats as confirm_failed.
        // Only NotLoggedIn triggers the renewal.
        val decision = sessionUseCase.confirm(pending.session, token).getOrNull()
        if (decision !is PreparedRewardConfirmationDecision.NotLoggedIn) return decision
        val renewed = renewTokenNow()
        preloadLog.i {
            "RewardAdPreload confirm_not_logged_in renew=${if (renewed) "ok" else "failed"} " +
                "reconfirm=${if (renewed) "yes" else "no"} nonce=${pending.session.nonce.toDiagnosticNonce()}"
        }
        // Without a renewer, or when renewal failed, the NotLoggedIn decision is returned in its
        // withoutRenewal form and no second confirm is made.
        if (!renewed) {
            return decision.withoutRenewal
        }
        // The second confirm sends the same session and token argument. A repeated NotLoggedIn is
        // again reduced to withoutRenewal, so at most two confirm calls happen.
        return sessionUseCase.confirm(pending.session, token).getOrNull()
            ?.let { confirmed ->
                if (confirmed is PreparedRewardConfirmationDecision.NotLoggedIn) {
                    confirmed.withoutRenewal
                } else {
                    confirmed
                }
            }
    }

    /** 应用不可见时，把补载延后到可见再执行。 */
    internal fun deferPreloadUntilVisible(scope: CoroutineScope, trigger: String): Boolean {
        // Returns false when there is no visibility source or the app is visible, and the caller
        // should then preload now. true means the preload was deferred now or was already
        // deferred.
        val visible = appVisible ?: return false
        if (visible.value) return false
        // The job is created lazy so it can be registered under the lock first. If another
        // deferred job is still active, the new one is cancelled without ever running.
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
            job.start()
        } else {
            job.cancel()
        }
        return true
    }

    internal fun endPreloadCooldown(token: Long) {
        synchronized(preparedLock) {
            // A cooldown is ended only by the token that began it, so the timer of an older
            // cooldown cannot end a newer one.
            if (token == preloadCooldownToken) preloadCooldown = false
        }
    }

    /** 结束本次任务运行，返回期间是否请求过重新开始。 */
    private fun finishTaskRun(): Boolean {
        // Called from run's finally block, so the single-flight flag is released on normal
        // completion, error and cancellation alike.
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
            // The run flags are read in one locked snapshot; the overlay's flows are read after
            // the lock.
            claiming = taskRunClaiming
            showing = preparedPending?.state == PreparedState.Showing
            correlationId = taskRunCorrelationId
        }
        val adOnScreen = adOverlay.onScreenAdCorrelationId.value != null
        val containerShown = correlationId != null &&
            adOverlay.adContainerShownEvents.replayCache.lastOrNull() == correlationId
        // No ad on screen and nothing Showing gives loading. It gives claiming instead when the
        // result is already being claimed, or when this run's correlation id is the last shown
        // container event. An ad on screen or a Showing session gives ad_on_screen with the
        // AnotherAdActive message.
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
            // previousState is captured for the log even when nothing is applied.
            previousState = pending.state
            // allowShowing is passed as true only after a show ended as Invalidated, the one case
            // where a Showing session is dropped.
            val invalidatable = pending.state.canInvalidateBeforeShow() ||
                (allowShowing && pending.state == PreparedState.Showing)
            if (preparedPending === pending && invalidatable) {
                // Bumping the generation makes the running preload job and any retry tied to the
                // old generation stale. Unlike clearPreparedSession, this does not cancel the
                // preload job.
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
            preparedAdOverlay?.cancel(pending.handle, traceOutcome(reason))
        }
        return applied
    }

    private fun isCurrentPreload(generation: Long): Boolean {
        return synchronized(preparedLock) {
            // A preload result counts only if no clear or invalidation happened since it started
            // and the pool is not paused.
            generation == preparedGeneration && !preparedPaused
        }
    }

    internal fun isPreloadIdle(): Boolean {
        return synchronized(preparedLock) {
            // Orientation renews and ensurePreloaded start a preload only when this returns true.
            !preparedPaused && preparedPending == null && preparedLoading == null && !taskRunInFlight
        }
    }

    private fun isPreparedInvalidated(pending: PreparedPending): Boolean {
        return synchronized(preparedLock) {
            pending.state == PreparedState.Invalidated
        }
    }

    private fun isUsable(session: PreparedRewardSession, marginSeconds: Long = 0L): Boolean {
        // Example with marginSeconds 60 and expiresAt 1000: the session is usable only while now
        // is below 940. The default margin of 0 checks plain expiry.
        return session.available && session.shouldShow && !session.quotaExhausted &&
            session.nonce.isNotEmpty() && session.signature.isNotEmpty() &&
            session.placementId.isNotEmpty() &&
            session.expiresAt - marginSeconds > nowEpochSeconds()
    }

    /** 加载阶段进出计数；计数归零时才清除当前加载中的任务码。 */
    private fun loadingPhaseCallback(taskCode: AdTaskCode): (Boolean) -> Unit = { loading ->
        synchronized(preparedLock) {
            // Nested loading phases each add one. The code is cleared only by the leave that
            // brings the depth back to 0, and compareAndSet leaves another task's code in place.
            // Extra leaves cannot push the depth below 0.
            if (loading) {
                loadingDepth++
                _loadingTaskCode.value = taskCode
            } else {
                loadingDepth = (loadingDepth - 1).coerceAtLeast(0)
                if (loadingDepth == 0) {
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
        // Nothing is logged when there was no pending session to report.
        if (pending != null && state != null) {
            log.d {
                "prepared invalidate nonce=" + pending.session.nonce.toDiagnosticNonce() +
                    " state=" + state + " reason=" + reason + " applied=" + applied
            }
        }
    }

    private fun markRestartAfterRun() {
        synchronized(preparedLock) {
            // Outside a run, this marker and the two below do nothing. finishTaskRun is what
            // clears them, so they never leak into the next run.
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
        // Lists which of the three required strings are empty, for example nonce,placementId, for
        // the incomplete log. Returns none when all are present.
        return if (joined.isEmpty()) "none" else joined
    }

    private fun observeWindowOrientation(scope: CoroutineScope) {
        val existing = orientationJob
        // Only one collector runs. A StateFlow delivers its current value first, which seeds
        // windowOrientation at once.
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
            // Repeated values are ignored, so only a real change can drop the session or schedule
            // a renew.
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
        // A stored session signed for another orientation triggers a renew only if this call
        // actually invalidated it. A session already Showing is kept.
        if (pending != null && pending.session.orientation != orientation) {
            if (invalidatePrepared(pending, PreparedInvalidationReason.OrientationChanged)) {
                log.d {
                    "prepared session dropped reason=orientation_changed signed=" +
                        pending.session.orientation + " window=" + orientation
                }
                requestOrientationRenew()
            }
        } else {
            // When the session matches or none exists, a renew that is already waiting is
            // replaced, so its debounce counts from this latest change.
            val renewing = synchronized(preparedLock) {
                val renewJob = orientationRenewJob
                renewJob != null && renewJob.isActive
            }
            if (renewing) requestOrientationRenew()
        }
    }

    /** 退避关闭或读取开关失败时返回 null；离线时改为等待网络恢复。 */
    private fun planPreloadBackoff(reason: String): PreloadBackoffPlan? {
        // A throwing switch counts as disabled. The null return then sends startPreload back to
        // the fixed PREPARED_RETRY_BACKOFF_MS ladder.
        val enabled = runCatching { backoffEnabled() }.getOrDefault(false)
        if (!enabled) return null
        val online = isOnline
        val offline = online != null && !online.value
        // Offline failures are charged to the budget as offline rather than under their own
        // reason. server_slow passes 1 as the second argument; everything else passes 0.
        val decision = retryBudget.onFailure(
            if (offline) "offline" else reason,
            if (!offline && reason == "server_slow") 1 else 0,
        )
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
        // Offline never returns a delay; the retry waits for the network instead, and only if the
        // budget granted a delay. For example, offline with a granted 15000 ms gives delayMs null
        // and waitNetwork true.
        return PreloadBackoffPlan(if (offline) null else decision.delayMs, waitNetwork)
    }

    private fun prepareFailureReason(error: PreparedRewardError?, session: PreparedRewardSession?): String {
        // Errors are classified first: unsupported, op_not_registered, then server_slow. A session
        // without an error is then checked for quota, expiry and missing fields, and anything else
        // is request_failed. Example: an available, shown session with expiresAt at or before now
        // is expired; one still valid but lacking its signature is incomplete.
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
                if (session.expiresAt <= nowEpochSeconds()) return "expired"
                return "incomplete"
            }
            return "unavailable"
        }
        return "request_failed"
    }

    /** 提前失效的余量：调试值优先，否则取剩余有效期的一半，最多 200 秒。 */
    private fun preparedMarginSeconds(session: PreparedRewardSession): Long {
        // A debug margin wins without any bound. Otherwise the margin is half the remaining
        // lifetime, capped at 200: 300 s left gives 150, 1000 s gives 200, and an already expired
        // session gives 0.
        val debugMargin = debugPreparedMarginSeconds()
        if (debugMargin != null) {
            preloadLog.i { "RewardAdPreload debug_margin seconds=$debugMargin" }
            return debugMargin
        }
        return minOf(200L, (session.expiresAt - nowEpochSeconds()).coerceAtLeast(0L) / 2)
    }

    private fun preparedState(pending: PreparedPending): PreparedState = synchronized(preparedLock) {
        pending.state
    }

    private fun refreshBackoffConfigIn(scope: CoroutineScope) {
        // Runs the optional refresher in the given scope without waiting for it; a null refresher
        // does nothing.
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

    private val PreparedRewardRefreshFailure.isNetwork: Boolean
        get() = this is PreparedRewardRefreshFailure.Timeout ||
            this is PreparedRewardRefreshFailure.Transport

    private suspend fun releasePreparedSignature(session: PreparedRewardSession): PreparedRelease {
        val useCase = preparedSessionUseCase ?: return PreparedRelease.Refused
        // The release waits at most 3000 ms. A timeout becomes UnknownTimeout and an unknown
        // outcome becomes UnknownTransport, and both let the caller give the session up. Without a
        // session use case, the release counts as Refused.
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
        // Cancellation is rethrown. Any other failure is logged and treated as no renewal, so the
        // click or prepare goes on without a renewal.
        val completed = try {
            renewer.renewIfExpiring()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            log.w { "token renew before=$trigger failed: ${error::class.simpleName}" }
            false
        }
        if (completed) {
            preloadLog.i { "RewardAdPreload token_renewed before=$trigger reason=expiring" }
        }
    }

    private suspend fun renewTokenNow(): Boolean {
        // Returns false without a renewer or when renewal throws, which makes
        // confirmPreparedRenewingOnce skip the second confirm.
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
        // Cancelling the old job and registering the new one happen in one locked step, so at most
        // one renew job is registered at a time.
        val paused = synchronized(preparedLock) {
            orientationRenewJob?.cancel()
            val paused = preparedPaused
            orientationRenewJob = if (paused) null else renewJob
            paused
        }
        if (!paused) {
            renewJob.start()
        } else {
            renewJob.cancel()
        }
    }

    /// 优先展示已预取的广告；任一环节不满足时记录原因并降级为实时请求。
    private suspend fun requestPreparedOrLive(
        code: AdTaskCode,
        showLoading: Boolean,
        liveRequest: AdRequest,
        clickMark: TimeMark,
    ): Either<AdError, AdSuccess> {
        // Tries the pool first: wait for an in-flight load, handle near expiry, validate, confirm
        // and show. Any failed step records missReason and drops to the live request at the end.
        val useCase = preparedSessionUseCase
        val overlay = preparedAdOverlay
        // Renewal is attempted before anything else; its failure is only logged.
        renewTokenIfExpiring("click")
        var missReason = "none"
        var pending: PreparedPending? = synchronized(preparedLock) { preparedPending }
        if (pending == null && useCase != null && overlay != null) {
            val loading = synchronized(preparedLock) { preparedLoading }
            // With no stored session but a load in flight, the click waits for that load's ready
            // result, shown with the wait toast when showLoading is set.
            if (loading != null) {
                pending = withPreparedWaitToast(showLoading, code, liveRequest.correlationId) {
                    loading.ready.await()
                }
                if (pending == null) {
                    // A load that finished without a session gives prepare_failed. An uncompleted
                    // ready is cleared as a load timeout, so a later click does not wait on it
                    // again.
                    missReason = if (loading.ready.isCompleted) "prepare_failed" else "loading"
                }
                if (pending == null && !loading.ready.isCompleted) {
                    clearPreparedSession(PreparedInvalidationReason.LoadTimeout)
                }
            }
        }
        val prepared = pending
        // The labelled run lets any check bail out to the live fallback below with missReason set.
        // Only a completed show or a confirmed rejection returns from inside it.
        run attempt@{
            if (prepared == null || useCase == null || overlay == null) return@attempt

            val remaining = prepared.session.expiresAt - nowEpochSeconds()
            var releasedForLive = false
            // Near-expiry path: the session is valid, but less than its margin is left. Example:
            // with a margin of 150 s and 100 s remaining, the signature is released first, and the
            // session is given up unless the release was refused.
            if (isUsable(prepared.session) && remaining < prepared.marginSeconds) {
                val stale = prepared
                val state = synchronized(preparedLock) {
                    if (preparedPending === stale) stale.state else null
                }
                // Only a session still waiting for confirmation is released; a Confirming or
                // Showing session, or one no longer current, is only logged.
                if (state == PreparedState.WaitingConfirmation) {
                    val release = withPreparedWaitToast(showLoading, code, liveRequest.correlationId) {
                        releasePreparedSignature(stale.session)
                    }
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

            val currentOrientation = synchronized(preparedLock) { windowOrientation }
            val orientationMismatch = currentOrientation != prepared.session.orientation
            // The first case that applies sets missReason and falls back to live, in this order:
            // released for live, not usable with 60 s to spare, orientation mismatch, then failing
            // to claim the session with beginPreparedConfirmation.
            when {
                releasedForLive -> {
                    missReason = "near_expiry"
                    return@attempt
                }
                // Example: a session expiring 50 s from now fails here, because expiresAt minus 60
                // is already in the past.
                !isUsable(prepared.session, 60L) -> {
                    missReason = "expired"
                    invalidatePrepared(prepared, PreparedInvalidationReason.Unusable)
                    return@attempt
                }
                orientationMismatch -> {
                    missReason = "slot_mismatch"
                    invalidatePrepared(prepared, PreparedInvalidationReason.OrientationChanged)
                    return@attempt
                }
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
            // A null load state means the wait timed out (LoadTimeout); any other non-Ready state
            // means the ad failed to load (NotReady). Either way, the session is dropped and the
            // live request takes over.
            if (loadState != PreparedRewardLoadState.Ready) {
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

            // Cancellation while confirming drops the session, so no Confirming session is left in
            // the pool, and then propagates.
            val decision = try {
                confirmPreparedRenewingOnce(useCase, prepared, code.code)
            } catch (e: CancellationException) {
                invalidatePrepared(prepared, PreparedInvalidationReason.ConfirmationCancelled)
                throw e
            }
            when (decision) {
                is PreparedRewardConfirmationDecision.Ready -> {
                    // The session may have been invalidated during confirmation, for example by an
                    // orientation change. It is then not shown, and the live path runs.
                    if (!beginPreparedShow(prepared)) {
                        missReason = "superseded"
                        return@attempt
                    }
                    preloadLog.i {
                        "RewardAdPreload hit nonce=${prepared.session.nonce.toDiagnosticNonce()}" +
                            " confirmed_after_click=${clickMark.elapsedNow().inWholeMilliseconds}ms"
                    }
                    prepared.handle.clickMark.value = clickMark
                    val showResult = try {
                        val result = overlay.show(prepared.handle, code.code)
                        log.d {
                            "prepared show result nonce=${prepared.session.nonce.toDiagnosticNonce()}" +
                                " state=${preparedState(prepared)} result=${diagnosticName(result)}"
                        }
                        result
                    } catch (e: CancellationException) {
                        // A CancellationException from show is absorbed only when this coroutine
                        // is still active and the session has been invalidated meanwhile; that is
                        // read as an invalidated show. A cancelled caller, or a cancellation with
                        // a session still valid, is rethrown.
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
                            // A completed show, whether success or failure, consumes the session
                            // and returns the overlay's result directly. The pool is refilled
                            // after the run through markRestartAfterRun.
                            completePrepared(prepared)
                            markRestartAfterRun()
                            return showResult.result
                        }
                        PreparedRewardShowResult.Invalidated -> {
                            missReason = "show_invalidated"
                            invalidatePrepared(prepared, PreparedInvalidationReason.ShowInvalidated, true)
                        }
                    }
                }
                // A fallback, or a NotLoggedIn that still stands after the single renewal, drops
                // the session and uses the live request.
                PreparedRewardConfirmationDecision.Fallback,
                is PreparedRewardConfirmationDecision.NotLoggedIn -> {
                    missReason = "confirm_fallback"
                    invalidatePrepared(prepared, PreparedInvalidationReason.ConfirmationFallback)
                }
                is PreparedRewardConfirmationDecision.Rejected -> {
                    // A confirmed rejection ends the run with PreparedRejected and no live
                    // fallback.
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
        // Without a loading toast, the live request runs once. With one, it runs inside the
        // overlay's loading phase and retryWhilePreparing, whose onRetry only logs. Both paths ask
        // for a preload after the run.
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

    // ── 预加载 ──

    private fun restartPreload(code: String) {
        // Does nothing while paused or before preload has stored a scope.
        val preparedPaused = synchronized(preparedLock) { this.preparedPaused }
        if (!preparedPaused) {
            val preloadScope = this.preloadScope
            if (preloadScope != null) {
                startPreload(preloadScope, code)
            }
        }
    }

    private fun schedulePreloadRetry(
        scope: CoroutineScope,
        serial: Long,
        attempt: Int,
        delayMs: Long,
        deadlineMs: Long?,
    ) {
        // After the delay, an offline device waits for the network instead. Otherwise retryPreload
        // checks the generation before starting. deadlineMs is forwarded as the cooldown token.
        scope.launch {
            delay(delayMs)
            if (isOnline?.value == false) {
                schedulePreloadRetryOnNetwork(scope, serial, attempt, delayMs)
                return@launch
            }
            retryPreload(scope, attempt, deadlineMs, serial)
        }
    }

    // Waits for connectivity before retrying. Any earlier waiting job is cancelled,
    // and nothing is started while the prepared ad is paused.
    private fun schedulePreloadRetryOnNetwork(
        scope: CoroutineScope,
        serial: Long,
        attempt: Int,
        delayMs: Long,
    ) {
        // Without a connectivity source, no network wait can be set up, so the retry is dropped.
        val isOnline = this.isOnline ?: return
        val job = scope.launch(start = CoroutineStart.LAZY) {
            isOnline.first { it }
            // Once online, the retry goes through schedulePreloadRetry with the same delay and no
            // cooldown token.
            schedulePreloadRetry(scope, serial, attempt, delayMs, null)
        }
        val preparedPaused: Boolean
        synchronized(preparedLock) {
            networkRetryJob?.cancel()
            preparedPaused = this.preparedPaused
            networkRetryJob = if (preparedPaused) null else job
        }
        if (!preparedPaused) {
            job.start()
            return
        }
        job.cancel()
    }

    private suspend fun settleClaim(
        scope: ProducerScope<AdTaskOutcome>,
        code: AdTaskCode,
        watchToken: String,
        timedOut: Boolean,
        timeoutToken: String?,
    ) {
        // DailySignDouble is settled without completeTask, as Granted or as TimedOut with the
        // given text. Codes in NonceToCallerCodes hand the nonce to the caller as Watched. All
        // other codes complete the task, with timeoutToken as complete's fallback message.
        if (code == AdTaskCode.DailySignDouble) {
            scope.send(if (timedOut) AdTaskOutcome.TimedOut(timeoutToken) else AdTaskOutcome.Granted(null))
            return
        }
        if (code in AdTaskCode.NonceToCallerCodes) {
            scope.send(AdTaskOutcome.Watched(watchToken))
            return
        }
        complete(scope, code.code, watchToken, timeoutToken)
    }

    private fun startPreload(scope: CoroutineScope, trigger: String, attempt: Int = 0) {
        val useCase = preparedSessionUseCase
        val overlay = preparedAdOverlay
        // Without a session use case or prepared overlay, nothing can be preloaded. An unpaused
        // pool with no session being confirmed or shown, no load running and no session held by a
        // task run is just cleared.
        if (useCase == null || overlay == null) {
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
        val loading = synchronized(preparedLock) {
            val pending = preparedPending
            val pendingState = pending?.state
            // Start conditions: not paused, no session being confirmed or shown, no load already
            // running, and no stored session during a task run.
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
                // Reuse never applies to the login trigger, which reloads even when a matching
                // session is stored.
                reuseNonce = pending.session.nonce
                null
            } else {
                // A new loading is registered inside the same lock as the checks, so a concurrent
                // call sees preparedLoading and returns early.
                PreparedLoading(preparedGeneration).also { preparedLoading = it }
            }
        }
        if (loading == null) {
            preloadLog.i { "RewardAdPreload reuse slot=${TaskReward.code} trigger=$trigger nonce=${reuseNonce.orEmpty().toDiagnosticNonce()}" }
            return
        }
        // clearPreparedSession replaces any stored session and assigns the new generation. false
        // means a clear ran in between, so waiters get null at once.
        if (!clearPreparedSession(PreparedInvalidationReason.Replaced, loading = loading)) {
            loading.ready.complete(null)
            return
        }
        val generation = loading.generation
        val orientation = synchronized(preparedLock) { windowOrientation }
        val startedAt = TimeSource.Monotonic.markNow()
        preloadLog.i { "RewardAdPreload start slot=${TaskReward.code} orientation=$orientation trigger=$trigger attempt=$attempt" }
        // The job is stored so that a later clear can cancel it. When it is cancelled, the finally
        // blocks still complete ready and release preparedLoading.
        preloadJob = scope.launch {
            var pending: PreparedPending? = null
            var retryDelay: Long? = null
            var waitNetwork = false
            var cooldown = false
            try {
                renewTokenIfExpiring("prepare")
                val result = useCase.prepare(orientation = orientation)
                val session = result.getOrNull()
                // A stale result, after a clear or pause during prepare, is dropped silently. The
                // outer finally still completes ready, and clears preparedLoading only if it is
                // still this loading.
                if (!isCurrentPreload(generation)) {
                    return@launch
                }
                // unsupported, quota_exhausted and op_not_registered are final and get no retry.
                // Other reasons use the backoff plan, or the fixed ladder when backoff is off:
                // attempt 1 waits 15000 ms and attempt 3 gets none. Every failure asks for a
                // cooldown.
                if (session == null || !isUsable(session)) {
                    val failureReason = prepareFailureReason(result.leftOrNull(), session)
                    val shouldRetry = failureReason != "unsupported" &&
                        failureReason != "quota_exhausted" &&
                        failureReason != "op_not_registered"
                    val retryPlan = if (!shouldRetry) null else planPreloadBackoff(failureReason)
                    retryDelay = when {
                        !shouldRetry -> null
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
                        // The release result is only logged; the failed session is not stored
                        // either way.
                        val release = releasePreparedSignature(session)
                        preloadLog.i { "RewardAdPreload release_unusable reason=$failureReason result=${release.logValue}" }
                    }
                    return@launch
                }
                // The window may have rotated while prepare ran. A mismatched session is dropped
                // without preloading, and a debounced renew is requested.
                val orientationChanged = synchronized(preparedLock) {
                    session.orientation != windowOrientation
                }
                if (orientationChanged) {
                    clearPreparedSession(PreparedInvalidationReason.OrientationChanged)
                    requestOrientationRenew()
                    return@launch
                }
                // The handle preload runs outside the lock, so generation, pause and orientation
                // are checked again before the session is stored.
                val handle = overlay.preload(session)
                val prepared = PreparedPending(
                    session = session,
                    handle = handle,
                    marginSeconds = preparedMarginSeconds(session),
                )
                pending = prepared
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
                // A stale handle is cancelled right away. Only when the generation is still
                // current and the orientation moved are a clear and a renew started; otherwise a
                // newer load is already in charge.
                if (shouldCancel) {
                    overlay.cancel(handle = handle, finalOutcome = "invalidated_stale")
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
                // Waiting clicks get the session now, before the ad has finished loading.
                // requestPreparedOrLive then waits on the handle's load state itself.
                loading.ready.complete(prepared)
                // The expiry watcher and the ready logger are children of this job and are
                // cancelled once the handle's result arrives.
                val expiryJob = launch { watchPreparedExpiry(session, pending, scope) }
                // 单独记录 overlay preload 完成的耗时。
                val readyLogJob = launch {
                    runCatching { handle.loadState.first { it == PreparedRewardLoadState.Ready } }.getOrNull()
                        ?: return@launch
                    preloadLog.i {
                        val ms = startedAt.elapsedNow().inWholeMilliseconds
                        "RewardAdPreload ready slot=${TaskReward.code} ms=$ms nonce=${session.nonce.toDiagnosticNonce()}"
                    }
                }
                try {
                    // The job stays alive until the handle reports a final result, which covers
                    // the whole show. A Left result while still unconfirmed counts as a load
                    // failure and asks for a cooldown without a retry.
                    val outcome = handle.result.await()
                    if (outcome is Either.Left) {
                        val state = pending?.let { preparedState(it) }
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
                    // Whatever the outcome, the session is consumed if it is still current, which
                    // frees the pool for the next preload.
                    pending?.let { completePrepared(it) }
                }
            } finally {
                // Completes ready with null when the job ended before storing a session, so no
                // click waits forever. If ready was already completed with the stored session,
                // this call is ignored.
                loading.ready.complete(pending)
                synchronized(preparedLock) {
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

    // Besides a generation change or a pause, a task run in flight also makes the retry skip.
    internal fun stillWantsNetworkRetry(generation: Long): Boolean =
        synchronized(preparedLock) {
            generation == preparedGeneration && !preparedPaused && !taskRunInFlight
        }

    /** Returns the reason a renewal is refused, or null after consuming one renewal. */
    internal fun takeExpiryRenewal(): String? =
        synchronized(preparedLock) {
            // Renewal is refused before the task center was visited, granted while it is on
            // screen, and granted once per ensurePreloaded after it left. Example: visit, leave;
            // the first expiry renews and drops the count to 0, and the second is refused with
            // left_task_center.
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
    private fun taskCompleteRejection(message: String?, httpCode: Int?, fallbackMessage: String?): AdTaskOutcome {
        // Example: a message with a definite-rejection hint and none of the other markers gives
        // Failed with ServerRejected and the trimmed text. The same message with a 409 code, the
        // failure marker or any already-granted hint gives TimedOut. A null message counts as
        // empty and so gives TimedOut.
        val trimmed = message?.trim() ?: ""
        val definiteRejection = httpCode != 409 &&
            DEFINITE_REJECTION_HINTS.any { trimmed.contains(it) } &&
            !trimmed.contains("\u5931\u8d25") &&
            ALREADY_GRANTED_HINTS.none { trimmed.contains(it) }
        if (definiteRejection) {
            return AdTaskOutcome.Failed(trimmed, AdTaskFailureKind.ServerRejected)
        }
        return AdTaskOutcome.TimedOut(
            fallbackMessage ?: "\u5956\u52b1\u786e\u8ba4\u4e2d\uff0c\u7a0d\u540e\u5230\u8d26",
        )
    }

    // Singletons are matched by equality and error classes by type; every unlisted error is Other.
    private fun toFailureKind(error: AdError): AdTaskFailureKind =
        when {
            error == AdError.Preparing || error == AdError.AnotherAdActive -> AdTaskFailureKind.Busy
            error == AdError.QuotaExhausted -> AdTaskFailureKind.DailyLimit
            error is AdError.UserClosed || error is AdError.CredentialExpired -> AdTaskFailureKind.NotWatched
            error is AdError.PreparedRejected || error is AdError.ClaimRejected -> AdTaskFailureKind.ServerRejected
            else -> AdTaskFailureKind.Other
        }

    // Example: OrientationChanged becomes invalidated_orientationchanged, while Expired,
    // NearExpiry and Replaced have short fixed names.
    private fun traceOutcome(reason: PreparedInvalidationReason): String? =
        when (reason) {
            PreparedInvalidationReason.Expired -> "expired"
            PreparedInvalidationReason.NearExpiry -> "near_expiry"
            PreparedInvalidationReason.Replaced -> "replaced"
            PreparedInvalidationReason.ConfirmationCancelled -> null
            else -> "invalidated_" + reason.name.lowercase(Locale.ROOT)
        }

    // The single-flight gate refuses while another run is active or a prepared ad is Showing. It
    // checks and sets in one locked step, so two concurrent runs cannot both pass.
    private fun tryBeginTaskRun(): Boolean =
        synchronized(preparedLock) {
            if (!taskRunInFlight && preparedPending?.state != PreparedState.Showing) {
                taskRunInFlight = true
                true
            } else {
                false
            }
        }

    private suspend fun <T> withClickLoadingPhase(
        enabled: Boolean,
        taskCode: AdTaskCode,
        correlationId: String,
        block: suspend () -> T,
    ): T {
        // Same loading phase as withPreparedWaitToast, but with a no-op host orientation lock; run
        // wraps the whole claim in it.
        if (!enabled) return block()
        return withAdLoadingPhase(
            adOverlay.adContainerShownEvents,
            correlationId,
            loadingPhaseCallback(taskCode),
            AdHostOrientationLock.noop,
            block,
        )
    }

    private suspend fun <T> withPreparedWaitToast(
        showLoading: Boolean,
        taskCode: AdTaskCode,
        correlationId: String,
        block: suspend () -> T,
    ): T {
        // Unlike the run-level phase, this one passes the overlay's hostOrientationLock.
        if (!showLoading) return block()
        return withAdLoadingPhase(
            adOverlay.adContainerShownEvents,
            correlationId,
            loadingPhaseCallback(taskCode),
            adOverlay.hostOrientationLock,
            block,
        )
    }

    // Stops the pool. Pausing first means no new preload can start, and bumping the cooldown token
    // makes pending cooldown ends ignored. It then forgets the visit and renewals, cancels the
    // waiting jobs, and drops the scope and the stored session. A Showing session survives the
    // clear.
    fun clearPrepared() {
        synchronized(preparedLock) {
            preparedPaused = true
            preloadCooldown = false
            preloadCooldownToken += 1L
            taskCenterVisited = false
            renewalsLeftAfterLeave = 0
            orientationRenewJob?.cancel()
            orientationRenewJob = null
            deferredPreloadJob?.cancel()
            deferredPreloadJob = null
            networkRetryJob?.cancel()
            networkRetryJob = null
        }
        // The budget reset and the scope drop happen outside the lock.
        retryBudget.reset()
        preloadScope = null
        clearPreparedSession(PreparedInvalidationReason.Cleared)
    }

    // Marks the task center visited and grants one renewal for after it leaves. The backoff config
    // is refreshed whenever a scope exists. A preload restarts only when the orientation is known
    // or has no source, no cooldown is active and the pool is idle.
    fun ensurePreloaded() {
        val cooldown = synchronized(preparedLock) {
            taskCenterVisited = true
            renewalsLeftAfterLeave = 1
            preloadCooldown
        }
        preloadScope?.let { refreshBackoffConfigIn(it) }
        val orientationKnown = windowOrientationKnown
        if ((orientationKnown == null || orientationKnown.value) && !cooldown && isPreloadIdle()) {
            restartPreload("enter")
        }
    }

    // Support is decided entirely by the SDK ready gate; run fails early when it is false.
    fun isRewardedAdAvailable(): Boolean = adSdkReadyGate.isSupported()

    internal fun isTaskCenterOnScreen(): Boolean =
        synchronized(preparedLock) {
            taskCenterOnScreenOwners.isNotEmpty()
        }

    // Owners are tracked so several screens can report independently. ensurePreloaded runs only on
    // the change from no owners to one. Removing an owner that was never added changes nothing.
    fun onTaskCenterVisibilityChanged(visible: Boolean, owner: Any) {
        val becameVisible = synchronized(preparedLock) {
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

    // Resumes the pool: unpauses, ends any cooldown by bumping its token, stores the scope and
    // starts the orientation collector. With an unknown orientation, the first preload waits;
    // otherwise it starts at once with the login trigger.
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
        if (orientationKnown != null && !orientationKnown.value) {
            awaitWindowOrientationThenPreload(scope, orientationKnown)
            return
        }
        startPreload(scope, "login")
    }

    // Each collection runs one task. Most paths send exactly one outcome; PendingReward sends
    // Pending first and then the final outcome.
    fun run(
        code: AdTaskCode,
        withLoadingToast: Boolean = false,
    ): Flow<AdTaskOutcome> = channelFlow {
        val uncertainCheckResult = "本次结果暂未确认，请稍后刷新查看"
        val timeoutConfirming = "奖励确认中，稍后到账"
        // Unsupported devices fail before the single-flight gate, so they never hold it.
        if (!isRewardedAdAvailable()) {
            log.d { "task reward run rejected reason=platform_unsupported taskCode=${code.code}" }
            send(AdTaskOutcome.Failed("当前设备暂不支持看视频领奖励"))
            return@channelFlow
        }
        // Single-flight guard: only one task ad runs at a time.
        if (!tryBeginTaskRun()) {
            val (phase, busyMessage) = inFlightRejection()
            log.d { "task reward run rejected reason=already_in_flight phase=$phase taskCode=${code.code}" }
            send(AdTaskOutcome.Failed(busyMessage, kind = AdTaskFailureKind.Busy))
            return@channelFlow
        }
        // The resolution streams are collected before the ad starts and buffered without limit. A
        // settle, timeout or reject arriving while the ad is on screen is therefore kept for
        // awaitResolution.
        val admission = merge(
            observeAdReward.settled(TaskReward).map { Resolution.Settled(it) },
            observeAdReward.timeouts(TaskReward).map { Resolution.TimedOut(it) },
            observeAdReward.rejected(TaskReward).map { (nonce, reason) -> Resolution.Rejected(nonce, reason) },
        ).buffer(Channel.UNLIMITED).produceIn(this)

        val started = TimeSource.Monotonic.markNow()
        var watchdog: Job? = null
        try {
            val request = AdRequest(
                slot = TaskReward,
                taskCode = code.code,
            )
            // Recording the correlation id lets inFlightRejection tell from the container events
            // whether this run's ad was shown.
            markTaskRunRequest(request.correlationId)
            // The watchdog only logs; it never cancels the run.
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
                log.w { "task reward session aborted before sdk outcome, caller still active taskCode=${code.code}" }
                AdError.NoFill().left()
            }
            // From here, a second run is told that the reward is being claimed.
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
                            // Codes in NonceToCallerCodes get Failed with the Other kind; other
                            // codes get TimedOut with the error's own message.
                            val message = if (code in AdTaskCode.NonceToCallerCodes) {
                                log.i { "task reward claim uncertain taskCode=${code.code} nonce=${error.nonce.toDiagnosticNonce()} cause=${error.cause::class.simpleName}" }
                                AdTaskOutcome.Failed(
                                    message = uncertainCheckResult,
                                    kind = AdTaskFailureKind.Other,
                                )
                            } else {
                                log.i { "task reward claim uncertain taskCode=${code.code} nonce=${error.nonce.toDiagnosticNonce()} cause=${error.cause::class.simpleName}" }
                                AdTaskOutcome.TimedOut(error.userMessage())
                            }
                            send(message)
                        }
                        else -> {
                            // Only NotEnabled on a run without a loading toast marks the slot
                            // denied, in the flow and in the memo. Any successful SDK result
                            // clears both.
                            if (error == AdError.NotEnabled && !withLoadingToast) {
                                _taskRewardSlotDenied.value = true
                                taskRewardSlotMemo?.recordDenied()
                            }
                            val message = if (error == AdError.Preparing) {
                                "上一次奖励正在发放，请稍后再试"
                            } else {
                                error.userMessage()
                            }
                            send(AdTaskOutcome.Failed(message, kind = toFailureKind(error)))
                        }
                    }
                },
                ifRight = { success ->
                    _taskRewardSlotDenied.value = false
                    taskRewardSlotMemo?.clearDenied()
                    when (success) {
                        is AdSuccess.Rewarded -> {
                            settleClaim(this, code, success.nonce, timedOut = false, timeoutToken = null)
                        }

                        is AdSuccess.Recorded -> when {
                            code == AdTaskCode.DailySignDouble -> {
                                // The daily double sign-in bonus is reported as still confirming.
                                send(AdTaskOutcome.TimedOut(timeoutConfirming))
                            }

                            code in AdTaskCode.NonceToCallerCodes -> {
                                send(AdTaskOutcome.Watched(success.nonce))
                            }

                            else -> complete(this, code.code, success.nonce)
                        }

                        is AdSuccess.PendingReward -> {
                            // Tell the caller the reward is still being confirmed.
                            send(AdTaskOutcome.Pending(timeoutConfirming))
                            // Waits up to 35 s for this nonce's resolution. No resolution in time
                            // counts as timed out, like an explicit TimedOut, and is settled with
                            // the confirming text.
                            val settled = withTimeoutOrNull(35_000L) {
                                awaitResolution(admission, success)
                            }
                            when (settled) {
                                is Resolution.Rejected -> {
                                    // A null or blank server reason is replaced by the default
                                    // message.
                                    val userMessage = settled.reason.blankToNull()
                                        ?: "本次奖励未发放，请稍后再试"
                                    send(AdTaskOutcome.Failed(userMessage, kind = AdTaskFailureKind.ServerRejected))
                                }
                                else -> {
                                    val timedOut = settled == null || settled is Resolution.TimedOut
                                    settleClaim(
                                        scope = this,
                                        code = code,
                                        watchToken = success.nonce,
                                        timedOut = timedOut,
                                        timeoutToken = if (timedOut) timeoutConfirming else null,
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
            // Preloads again only if requestPreparedOrLive asked for it during this run.
            if (finishTaskRun()) restartPreload("after_ad")
        }
    }

    /** The deferred preload: waits until the app is visible again, then preloads for [trigger]. */
    private suspend fun deferPreloadUntilVisibleJob(visible: StateFlow<Boolean>, trigger: String) {
        // Returns at once if the app is already visible.
        visible.first { it }
        preloadLog.i { "RewardAdPreload deferred_resume trigger=$trigger" }
        restartPreload(trigger)
    }

    /** Waits for the resolution that belongs to [pending]'s nonce; resolutions of other nonces are skipped. */
    private suspend fun awaitResolution(
        admission: ReceiveChannel<Resolution>,
        pending: AdSuccess.PendingReward,
    ): Resolution {
        // Resolutions for other nonces are consumed and discarded; the caller's 35 s timeout
        // bounds the loop.
        while (true) {
            val resolution = admission.receive()
            if (resolution.nonce == pending.nonce) return resolution
        }
    }

    /** The SDK half of a run: a forced debug outcome when one is set, otherwise a prepared or live ad. */
    private suspend fun awaitClaimResult(
        taskCode: AdTaskCode,
        withLoadingToast: Boolean,
        request: AdRequest,
        started: TimeMark,
    ): Either<AdError, AdSuccess> {
        // The debug override returns before any prepared-session work, so no pool state changes.
        val forced = forceRewardOutcome()
        if (forced != null) {
            log.i { "task reward forced outcome taskCode=${taskCode.code} outcome=${if (forced.isLeft()) "left" else "right"}" }
            return forced
        }
        return requestPreparedOrLive(taskCode, withLoadingToast, request, started)
    }

    /** Logs a run that outlives the reward deadline (at once when the debug switch forces the timeout). */
    private suspend fun watchTaskRunDeadline(request: AdRequest, started: TimeMark) {
        // It runs as a child of the flow and is cancelled in run's finally. It therefore logs only
        // when a run is still open after 90000 ms, or at once under the debug switch.
        delay(if (forceRewardTimeout()) 0L else TASK_RUN_DEADLINE_MS)
        log.w {
            "task reward run past deadline correlationId=${request.correlationId} " +
                "elapsed=${started.elapsedNow().inWholeMilliseconds}ms transportDown=${transportDown.value}"
        }
    }

    /** A scheduled retry: ends the cooldown it was scheduled under and preloads again while still wanted. */
    private fun retryPreload(scope: CoroutineScope, attempt: Int, cooldownToken: Long?, generation: Long) {
        // The cooldown ends even when the retry is then skipped.
        if (cooldownToken != null) endPreloadCooldown(cooldownToken)
        if (!stillWantsNetworkRetry(generation)) {
            preloadLog.i { "RewardAdPreload retry skipped attempt=$attempt" }
            return
        }
        startPreload(scope, "retry", attempt)
    }

    /** Ends the cooldown [token] after the last backoff step. */
    private suspend fun clearPreloadCooldownAt(token: Long) {
        // With the current ladder, this waits 60000 ms.
        delay(PREPARED_RETRY_BACKOFF_MS.last())
        endPreloadCooldown(token)
    }

    /**
     * Drops [pending] when it reaches its usable end (expiry less the margin, or the debug TTL) and
     * preloads a fresh one while a renewal is granted.
     */
    private suspend fun watchPreparedExpiry(
        session: PreparedRewardSession,
        pending: PreparedPending?,
        scope: CoroutineScope,
    ) {
        // Example: expiresAt now+600 with margin 200 waits 400 s, and a debug TTL of 30 cuts that
        // to 30 s. If the invalidation no longer applies because the session was shown, consumed
        // or replaced, the watch ends without renewing.
        val current = pending ?: return
        val untilExpiry = session.expiresAt - current.marginSeconds - nowEpochSeconds()
        val ttl = debugPreparedTtlSeconds()
        val waitSeconds = if (ttl != null) minOf(ttl, untilExpiry) else untilExpiry
        delay(waitSeconds.coerceAtLeast(0L) * 1000L)
        if (!invalidatePrepared(current, PreparedInvalidationReason.Expired)) return
        val refused = takeExpiryRenewal()
        if (refused != null) {
            preloadLog.i { "RewardAdPreload expired renew=skipped reason=$refused" }
            return
        }
        startPreload(scope, "expired")
    }

    // HTTP Generic errors count as explicit and other Generic errors do not. The three listed
    // timeout, uncertainty and network kinds are not explicit; every other WelfareError is.
    private fun isExplicitServerRejection(error: WelfareError): Boolean = when (error) {
        is WelfareError.Generic -> error.error is GenericError.Network.Http
        WelfareError.ExchangeTimeout, WelfareError.ResultUncertain, is WelfareError.NetworkFailed -> false
        else -> true
    }

    // Prefers the HTTP status code, and falls back to the error class name.
    private fun diagnosticCode(error: WelfareError): String =
        ((error as? WelfareError.Generic)?.error as? GenericError.Network.Http)?.code?.toString()
            ?: error::class.simpleName.orEmpty()

    // A Completed show carrying a Left result is logged as Failed.
    private fun diagnosticName(result: PreparedRewardShowResult): String = when (result) {
        is PreparedRewardShowResult.Completed -> if (result.result.isLeft()) "Failed" else "Completed"
        PreparedRewardShowResult.Invalidated -> "Invalidated"
    }

    // Walks the whole cause chain, so a socket or Ktor request timeout wrapped in other exceptions
    // still counts as server_slow.
    private fun isServerSlow(cause: Throwable?): Boolean =
        generateSequence(cause) { it.cause }.any {
            it is java.net.SocketTimeoutException || it is io.ktor.client.plugins.HttpRequestTimeoutException
        }

    private fun String?.blankToNull(): String? = this?.takeIf { it.isNotBlank() }

    /** The handle's load state once it leaves Loading, or null when [timeoutMs] passes first. */
    private suspend fun PreparedRewardAdOverlay.Handle.awaitLoadState(timeoutMs: Long): PreparedRewardLoadState? =
        withTimeoutOrNull(timeoutMs) { loadState.first { it != PreparedRewardLoadState.Loading } }
}
