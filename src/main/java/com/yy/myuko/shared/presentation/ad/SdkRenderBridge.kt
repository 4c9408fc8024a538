/*
 * Turns one ad render into a suspending round trip: requestRender publishes a request into a state
 * flow and waits on that request's deferred outcome. PendingRender hands the current request's
 * config and callbacks to the view. Each callback routes the SDK's events back through
 * reduceAdEvent, which settles the deferred exactly once; events arriving after that are only
 * logged. Two volatile flags, the abandon reason and the show commit, make abandonLoad and
 * tryCommitShow refuse each other: once one has succeeded, the other returns false. A recorded
 * abandon reason also makes every later requestRender return LoadAbandoned without rendering.
 */
package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.shared.domain.ad.AdConfig
import com.yy.myuko.shared.domain.ad.AdSlot
import com.yy.myuko.shared.domain.ad.SdkOutcome
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.facade.AdError
import com.yy.myuko.shared.domain.ad.adSdkSettleCode

/**
 * 广告 SDK 渲染桥：[requestRender] 挂起等待一次渲染往返，视图层通过 [PendingRender]
 * 渲染当前请求，并把 `AdEvent` 回流给本桥，经 `reduceAdEvent` 折算为 `SdkOutcome` 完成等待。
 */
class SdkRenderBridge(
    /** 调试属性读取入口，默认走 `readNavReentryDebugProperty`。 */
    private val readDebugProperty: (String) -> String? = ::readNavReentryDebugProperty,
) {
    /** 当前待渲染请求；为 null 时不渲染。 */
    private val _pending = MutableStateFlow<PendingRenderRequest?>(null)

    // 设置 loadAbandonedReason 将拒绝显示广告
    @Volatile
    private var loadAbandonedReason: String? = null

    // 设置 SDK 广告展示过程已提交
    @Volatile
    private var showCommitted = false

    /**
     * Only tryCommitShow sets this flag and nothing clears it, so once it is true every later
     * abandonLoad returns false.
     */
    fun isShowCommitted(): Boolean = showCommitted

    /**
     * 订阅当前 pending 请求，把配置与事件回调交给 content 渲染；无请求时不渲染。
     */
    @Composable
    fun PendingRender(
        content: @Composable (
            config: AdConfig,
            onAdEvent: (AdEvent) -> Unit,
            onRewardEarned: () -> Unit,
        ) -> Unit,
    ) {
        // This recomposes whenever requestRender publishes a request or its finally block clears
        // it, so the view follows the request currently in the flow.
        val pending by _pending.collectAsState()
        val request = pending ?: return
        // The lambdas capture this particular request, so late callbacks from a replaced request
        // meet a completed or orphaned deferred rather than the newer one; the third callback
        // settles through handleCredentialExpired.
        content(request.config, { event -> handleEvent(request, event) }, { handleCredentialExpired(request) })
    }

    /**
     * 中止加载：展示已提交时返回 false；否则记录首个中止原因，
     * 并以 LoadAbandoned 结束尚未完成的 pending 请求。
     */
    fun abandonLoad(reason: String): Boolean {
        // Once the show is committed, the ad is treated as showing and cannot be abandoned.
        if (showCommitted) return false

        // The first reason wins; later calls keep it, and it stays set, so every later
        // requestRender settles immediately with that reason.
        if (loadAbandonedReason == null) {
            loadAbandonedReason = reason
        }

        val current = _pending.value
        // The isCompleted check keeps an already settled request from logging a second settle
        // line.
        if (current != null && !current.deferred.isCompleted) {
            adFacadeBridgeLogger.d { "settle facade render, event=LoadAbandoned, reason=$reason" }
            current.deferred.complete(SdkOutcome.LoadAbandoned(reason))
        }
        // True is returned even with no pending request, because the recorded reason still blocks
        // future requests.
        return true
    }

    /**
     * 发起渲染请求，挂起调用方直到 outcome 返回；加载已中止时直接返回 LoadAbandoned。
     */
    suspend fun requestRender(config: AdConfig): SdkOutcome {
        // 检查加载是否被提前终止
        loadAbandonedReason?.let { return SdkOutcome.LoadAbandoned(it) }

        // One deferred per request, completed by handleEvent, handleCredentialExpired,
        // settleUserAbandoned or abandonLoad, whichever comes first.
        val deferred = CompletableDeferred<SdkOutcome>()
        val request = PendingRenderRequest(config = config, deferred = deferred)
        // This overwrites any earlier request in the flow, so PendingRender switches to this one.
        _pending.value = request
        return try {
            // The finally block also runs on cancellation, so a cancelled caller still removes its
            // request from the flow.
            deferred.await()
        } finally {
            // 仅清理本次请求，避免并发场景把后发的新请求也一并清掉。
            _pending.compareAndSet(request, null)
        }
    }

    /**
     * 以用户中止结束当前 pending 请求；无请求或请求已完成时返回 false。
     */
    fun settleUserAbandoned(): Boolean {
        // Only the request currently published can be abandoned this way.
        val current = _pending.value ?: return false
        if (current.deferred.isCompleted) {
            adFacadeBridgeLogger.d { "ignore late user abandon" }
            return false
        }
        // The request counts as finished only if a reward was marked on a reward slot. For
        // example, rewarded=true on a non-reward slot still gives UserAbandoned.
        val outcome = reduceUserAbandoned(completed = current.rewarded && current.rewardedSlot)
        adFacadeBridgeLogger.d { "settle facade render, event=UserAbandoned, outcome=$outcome" }
        return current.deferred.complete(outcome)
    }

    /**
     * 标记展示已提交；加载已中止时返回 false。
     */
    fun tryCommitShow(): Boolean {
        // If an abandon reason is already recorded, the show is refused, because the request has
        // already been told to stop.
        if (loadAbandonedReason != null) return false
        showCommitted = true
        return true
    }

    /**
     * 凭证过期时结束未完成的请求，outcome 按是否已在激励位发放激励折算。
     */
    private fun handleCredentialExpired(request: PendingRenderRequest) {
        if (request.deferred.isCompleted) {
            adFacadeBridgeLogger.d { "ignore late credential expiry" }
            return
        }
        // This uses the same completion rule as settleUserAbandoned, so an expiry after a reward
        // on a reward slot still settles as Completed.
        val outcome = reduceCredentialExpired(completed = request.rewarded && request.rewardedSlot)
        adFacadeBridgeLogger.d {
            "settle facade render, event=CredentialExpired, outcome=$outcome"
        }
        request.deferred.complete(outcome)
    }

    /** 折算广告事件：完成 deferred，或标记激励已发放。 */
    private fun handleEvent(request: PendingRenderRequest, event: AdEvent) {
        if (request.deferred.isCompleted) {
            adFacadeBridgeLogger.d { "ignore late facade event, event=${event.debugName()}" }
            return
        }
        // PlayEnded itself reduces to Ignore, so the flag must be stored before reducing; a later
        // Closed then sees playEnded=true.
        if (event is AdEvent.PlayEnded) {
            request.playEnded = true
        }
        // 先记下上一次回调名供 settle line 携带，再写入当前事件名。
        val lastCallback = request.lastCallback
        // The previous value is read before this overwrite, so the Closed log line reports the
        // callback that came just before Closed.
        request.lastCallback = event.debugName()
        when (
            val step = reduceAdEvent(
                event = event,
                rewarded = request.rewarded,
                playEnded = request.playEnded,
                completionEnabled = request.rewardedSlot,
            )
        ) {
            // Marking the reward does not settle the request; the outcome is decided when Closed
            // arrives.
            RenderStep.MarkRewarded -> {
                request.rewarded = true
                adFacadeBridgeLogger.d { "mark rewarded, event=${event.debugName()}" }
            }
            RenderStep.Ignore -> {
                adFacadeBridgeLogger.d { "ignore intermediate facade event, event=${event.debugName()}" }
            }
            is RenderStep.Settle -> {
                // Only Closed is logged at info level with slot, placement and flag context; other
                // settling events get a short debug line.
                if (event is AdEvent.Closed) {
                    adFacadeBridgeLogger.i {
                        closedSettleLogLine(
                            slotCode = request.config.slotCode,
                            placementId = request.config.placementId,
                            outcome = step.outcome,
                            lc = lastCallback,
                            rewarded = request.rewarded && request.rewardedSlot,
                            playEnded = request.playEnded,
                            completionEnabled = request.rewardedSlot,
                        )
                    }
                } else {
                    adFacadeBridgeLogger.d {
                        "settle facade render, event=${event.debugName()}, outcome=${step.outcome}"
                    }
                }
                // After completion, the isCompleted check at the top of this method drops every
                // further event for this request.
                request.deferred.complete(step.outcome)
            }
        }
    }
}

/**
 * 一次渲染往返：[deferred] 等待结算；[rewarded]、[playEnded] 与 [lastCallback] 随事件累计，
 * [rewardedSlot] 表示请求的槽位是激励位。
 */
private class PendingRenderRequest(
    val config: AdConfig,
    val deferred: CompletableDeferred<SdkOutcome>,
) {
    /**
     * This is computed once per request; an unknown slot code makes fromCode return null, which
     * gives false.
     */
    val rewardedSlot: Boolean = AdSlot.fromCode(config.slotCode)?.isReward == true

    /**
     * These fields are volatile because event callbacks write them and settle calls read them,
     * possibly from different threads.
     */
    @Volatile
    var rewarded: Boolean = false

    @Volatile
    var playEnded: Boolean = false

    @Volatile
    var lastCallback: String = "-"
}

/**
 * 看广告页关闭（Closed）结算时的日志行。
 *
 * 搜索：`settle facade render, event=Closed, outcome=...`。
 */
internal fun closedSettleLogLine(
    slotCode: String,
    placementId: String,
    outcome: SdkOutcome,
    lc: String,
    rewarded: Boolean,
    playEnded: Boolean,
    completionEnabled: Boolean,
): String =
    "settle facade render, event=Closed, outcome=$outcome, " +
        "slot=$slotCode, placement=$placementId, lc=$lc, " +
        "afterPlayEnded=${outcome == SdkOutcome.ClosedAfterPlayEnd && completionEnabled}, " +
        "rewarded=$rewarded, playEnded=$playEnded"

// 广告外观桥接日志。
internal val adFacadeBridgeLogger: Logger = logger("Advertising.FacadeBridge")

/**
 * 纯函数：把单个 [AdEvent] 加上流内累计的状态归约为 [RenderStep]。
 */
internal fun reduceAdEvent(
    event: AdEvent,
    rewarded: Boolean,
    playEnded: Boolean = false,
    completionEnabled: Boolean = true,
): RenderStep = when (event) {
    is AdEvent.RewardEarned ->
        if (event.reward.isRewarded) RenderStep.MarkRewarded else RenderStep.Ignore
    // 关闭时按已获奖励 / 播放结束的情况决定结算结果。
    is AdEvent.Closed -> RenderStep.Settle(
        when {
            // The order of these branches matters. rewarded on a reward slot gives Completed;
            // rewarded on a non-reward slot gives InterstitialClosed; no reward but playEnded
            // gives ClosedAfterPlayEnd; anything else gives UserClosed.
            rewarded && completionEnabled -> SdkOutcome.Completed
            rewarded -> SdkOutcome.InterstitialClosed
            playEnded -> SdkOutcome.ClosedAfterPlayEnd
            else -> SdkOutcome.UserClosed
        },
    )
    is AdEvent.LoadFailed ->
        RenderStep.Settle(
            SdkOutcome.LoadFailed(
                event.error.description,
                code = event.error.settleCode(),
            ),
        )
    is AdEvent.ShowFailed ->
        RenderStep.Settle(
            SdkOutcome.PlayFailed(
                event.error.description,
                code = event.error.sdkCode(),
            ),
        )
    // 过程事件不结算。
    is AdEvent.Loaded,
    is AdEvent.Shown,
    is AdEvent.Clicked,
    is AdEvent.PlayStarted,
    is AdEvent.PlayEnded,
    is AdEvent.AutoLoadSucceeded,
    is AdEvent.AutoLoadFailed,
    is AdEvent.AutoRefreshSucceeded,
    is AdEvent.AutoRefreshFailed,
    -> RenderStep.Ignore
}

/** 事件的类名，取不到时为 `AdEvent`。 */
internal fun AdEvent.debugName(): String = this::class.simpleName ?: "AdEvent"

/** 用户放弃：已完成时仍算完成。 */
internal fun reduceUserAbandoned(completed: Boolean): SdkOutcome =
    if (completed) SdkOutcome.Completed
    else SdkOutcome.UserAbandoned

/** 凭证过期：已完成时仍算完成。 */
internal fun reduceCredentialExpired(completed: Boolean): SdkOutcome =
    if (completed) SdkOutcome.Completed
    else SdkOutcome.CredentialExpired

/**
 * 取 SDK 错误码。
 *
 * - [AdError.Load]/[AdError.Show]/[AdError.Backend]/[AdError.Initialization] 带非空码 → 该码。
 * - [AdError.Diagnostic] 且 category=RateLimited → `700660`。
 * - 其余 → null。
 */
internal fun AdError.sdkCode(): String? = when (this) {
    is AdError.Load -> code
    is AdError.Show -> code
    is AdError.Backend -> code
    is AdError.Initialization -> code
    else -> null
}?.takeIf { it.isNotBlank() }
    ?: ((this as? AdError.Diagnostic)?.takeIf { it.category == AdError.Category.RateLimited }
        ?.let { "700660" })

/**
 * 结算用错误码：加载失败带 ADN 信息时交给 [adSdkSettleCode]，否则同 [sdkCode]。
 */
internal fun AdError.settleCode(): String? {
    // A blank code from sdkCode becomes null, or "700660" for a rate-limited diagnostic.
    val displayCode = sdkCode()
    val load = this as? AdError.Load
    val adnMessages = load?.adnMessages
    // Only load errors that carry adnMessages are passed to adSdkSettleCode; show failures use
    // sdkCode directly in reduceAdEvent.
    return if (load != null && adnMessages != null) {
        adSdkSettleCode(displayCode, adnMessages)
    } else {
        displayCode
    }
}
