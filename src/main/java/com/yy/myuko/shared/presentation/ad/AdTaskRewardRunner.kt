package com.yy.myuko.shared.presentation.ad

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdForceDebug
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.AdSlot.TaskReward
import com.yy.myuko.shared.domain.ad.usecase.ObserveAdRewardUseCase
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardSessionUseCase
import com.yy.myuko.shared.domain.auth.AccessTokenRenewer
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.domain.welfare.usecase.CompleteTaskUseCase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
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
    internal val windowOrientations: StateFlow<AdOrientation>?,
    /** 窗口朝向是否已实测知晓。 */
    private val windowOrientationKnown: StateFlow<Boolean>? = MutableStateFlow(false),
    /** App 是否在前台。 */
    private val appVisible: StateFlow<Boolean>? = MutableStateFlow(true),
    /** 令牌续期器。 */
    private val tokenRenewer: AccessTokenRenewer?,
    /** 待命池保鲜 TTL（秒）的运行时来源。 */
    internal val debugPreparedTtlSeconds: () -> Long = { RewardPreparedDebugTtl.currentSeconds },
    /** 凭证放弃余量（秒）的运行时来源。 */
    private val debugPreparedMarginSeconds: () -> Long = { RewardCredMarginDebug.currentSeconds },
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
    private val taskRewardSlotMemo: TaskRewardSlotMemo? = TaskRewardSlotMemo(),
) {
    // The retry backoff holds three delays: 5 s, 15 s and 60 s.
    companion object {
        /** 预加载失败后的重试间隔（毫秒）。 */
        val PREPARED_RETRY_BACKOFF_MS: List<Long> = listOf(5_000L, 15_000L, 60_000L)

        /** 可释放的预加载失败原因。 */
        val RELEASABLE_PREPARE_FAILURES: Set<String> = setOf("incomplete", "expired")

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

    // The generation is mutable because clearPreparedSession overwrites it with the current
    // preparedGeneration.
    class PreparedLoading(
        var generation: Long,
        val ready: CompletableDeferred<PreparedPending> = CompletableDeferred(),
    )

    // States advance WaitingConfirmation, then Confirming, then Showing, only through the guarded
    // transitions below; Invalidated is set only before showing.
    enum class PreparedState {
        WaitingConfirmation,
        Confirming,
        Showing,
        Consumed,
        Invalidated;

        /** 尚未开始展示的状态才可作废。 */
        fun canInvalidateBeforeShow(): Boolean = this == WaitingConfirmation || this == Confirming
    }

    private var deferredPreloadJob: Job? = null
    private var loadingDepth: Int = 0
    private var networkRetryJob: Job? = null
    private var orientationJob: Job? = null
    private var orientationKnownJob: Job? = null
    private var orientationRenewJob: Job? = null
    internal var preloadCooldown: Boolean = false
    internal var preloadCooldownToken: Long = 0L
    private var preloadJob: Job? = null
    private var preloadScope: CoroutineScope? = null
    internal var preparedGeneration: Long = 0L
    private var preparedLoading: PreparedLoading? = null
    internal var preparedPaused: Boolean = false
    private var preparedPending: PreparedPending? = null
    private var renewalsLeftAfterLeave: Int = 0
    private var restartAfterRun: Boolean = false
    private var taskCenterVisited: Boolean = false
    private var taskRunClaiming: Boolean = false
    private var taskRunCorrelationId: String? = null
    internal var taskRunInFlight: Boolean = false

    private val _loadingTaskCode = MutableStateFlow<AdTaskCode?>(null)

    /** 当前正在领奖的任务。 */
    val loadingTaskCode: StateFlow<AdTaskCode?> = _loadingTaskCode.asStateFlow()

    private val _taskRewardSlotDenied = MutableStateFlow(false)

    /** 任务奖槽是否已被服务端拒绝。 */
    val taskRewardSlotDenied: StateFlow<Boolean> = _taskRewardSlotDenied.asStateFlow()

    // preparedLoading, preparedPending, preparedGeneration, preloadJob and the cooldown fields are
    // read and written under this lock in the methods below.
    internal val preparedLock = Any()
    internal val log: Logger = logger("AdTaskRewardRunner")
    internal val preloadLog: Logger = logger("RewardAdPreload")

    /** 待命池过期判断所用的当前 epoch 秒。 */
    private var nowEpochSeconds: () -> Long = { Clock.System.now().epochSeconds }
    private var windowOrientation: AdOrientation = AdOrientation.Portrait
    // A linked set keeps insertion order and ignores duplicate owners.
    private val taskCenterOnScreenOwners = linkedSetOf<Any>()

    /** 等窗口朝向实测知晓后再预加载；已有等待中的任务时不重复启动。 */
    private fun awaitWindowOrientationThenPreload(scope: CoroutineScope, flow: StateFlow<Boolean>) {
        // A job that has finished is not treated as pending, so a new wait can start after it.
        if (orientationKnownJob?.isActive == true) {
            return
        }
        preloadLog.i { "RewardAdPreload wait_orientation slot=${TaskReward.code}" }
        orientationKnownJob = scope.launch {
            // This suspends until the flag is true and returns at once if it is already true.
            flow.first { it }
        }
    }

    /** 进入预加载冷却，返回本次冷却的令牌。 */
    private fun beginPreloadCooldown(): Long = synchronized(preparedLock) {
        preloadCooldown = true
        // Pre-increment returns the new value, so each cooldown gets a distinct token, for example
        // 0 becomes 1 on the first call.
        ++preloadCooldownToken
    }

    private fun beginPreparedConfirmation(pending: PreparedPending): Boolean = synchronized(preparedLock) {
        // Identity and state are checked together under the lock. A session that was replaced, or
        // is already confirming, returns false, so only one caller moves it forward.
        if (preparedPending === pending && pending.state == PreparedState.WaitingConfirmation) {
            pending.state = PreparedState.Confirming
            true
        } else {
            false
        }
    }

    private fun beginPreparedShow(pending: PreparedPending): Boolean = synchronized(preparedLock) {
        // Showing can only follow Confirming, which makes confirmation a required step before any
        // show.
        if (preparedPending === pending && pending.state == PreparedState.Confirming) {
            pending.state = PreparedState.Showing
            true
        } else {
            false
        }
    }

    /**
     * 作废当前待命会话并推进世代号；传入的 [preparedLoading] 已不是当前加载时不处理，返回 false。
     * 正在展示的会话不取消其预加载任务。
     */
    private fun clearPreparedSession(
        reason: PreparedInvalidationReason,
        preparedLoading: PreparedLoading?,
    ): Boolean {
        var pending: PreparedPending? = null
        var state: PreparedState? = null
        var jobToCancel: Job? = null
        var invalidated: PreparedPending? = null
        val stale = synchronized(preparedLock) {
            // A loading handle that is no longer the current one means another caller already
            // replaced it; return false without touching the generation or the pending session.
            if (preparedLoading != null && this.preparedLoading !== preparedLoading) {
                true
            } else {
                // Every successful clear bumps the generation, for example 4 becomes 5, and stamps
                // it onto the new loading handle.
                val generation = ++preparedGeneration
                preparedLoading?.generation = generation
                this.preparedLoading = preparedLoading
                val current = preparedPending
                pending = current
                state = current?.state
                // A session that is already showing keeps its preload job running; any other state
                // has its job detached here.
                if (current?.state != PreparedState.Showing) {
                    jobToCancel = preloadJob
                    preloadJob = null
                }
                // Only sessions still waiting for or in confirmation are invalidated and removed,
                // so a Showing or Consumed session stays in preparedPending.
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
        // The job is cancelled and the overlay is notified outside the lock, so neither call runs
        // while preparedLock is held.
        jobToCancel?.cancel()
        val invalidatedPending = invalidated
        logPreparedInvalidation(pending, state, reason, invalidatedPending != null)
        if (invalidatedPending != null) {
            preparedAdOverlay?.cancel(invalidatedPending.handle, traceOutcome(reason))
        }
        return true
    }
}
