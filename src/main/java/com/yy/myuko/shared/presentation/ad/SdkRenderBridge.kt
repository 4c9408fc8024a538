package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.shared.domain.ad.AdConfig
import com.yy.myuko.shared.domain.ad.SdkOutcome
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow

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
        val pending by _pending.collectAsState()
        val request = pending ?: return
        content(request.config, { event -> handleEvent(request, event) }, { handleCredentialExpired(request) })
    }

    /**
     * 中止加载：展示已提交时返回 false；否则记录首个中止原因，
     * 并以 LoadAbandoned 结束尚未完成的 pending 请求。
     */
    fun abandonLoad(reason: String): Boolean {
        // Once the show is committed, abandoning is refused and no reason is recorded, so later
        // requestRender calls still proceed.
        if (showCommitted) return false

        // Only the first reason is kept for later requestRender calls, but the current pending
        // request is settled with this call's reason.
        if (loadAbandonedReason == null) {
            loadAbandonedReason = reason
        }

        val current = _pending.value
        // A request that has already settled keeps its outcome; a late abandon never replaces it.
        if (current != null && !current.deferred.isCompleted) {
            adFacadeBridgeLogger.d { "settle facade render, event=LoadAbandoned, reason=$reason" }
            current.deferred.complete(SdkOutcome.LoadAbandoned(reason))
        }
        return true
    }

    /**
     * 发起渲染请求，挂起调用方直到 outcome 返回；加载已中止时直接返回 LoadAbandoned。
     */
    suspend fun requestRender(config: AdConfig): SdkOutcome {
        // 检查加载是否被提前终止
        loadAbandonedReason?.let { return SdkOutcome.LoadAbandoned(it) }

        val deferred = CompletableDeferred<SdkOutcome>()
        val request = PendingRenderRequest(config = config, deferred = deferred)
        // This replaces any earlier pending request for rendering; that request's deferred is not
        // completed here.
        _pending.value = request
        return try {
            // If the caller is cancelled, the finally block still clears this request, so the view
            // stops rendering it.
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
        val current = _pending.value ?: return false
        if (current.deferred.isCompleted) {
            adFacadeBridgeLogger.d { "ignore late user abandon" }
            return false
        }
        // Rewarded counts only when the slot is a rewarded slot; a reward mark on another slot is
        // ignored.
        val outcome = reduceUserAbandoned(rewarded = current.rewarded && current.rewardedSlot)
        adFacadeBridgeLogger.d { "settle facade render, event=UserAbandoned, outcome=$outcome" }
        return current.deferred.complete(outcome)
    }

    /**
     * 标记展示已提交；加载已中止时返回 false。
     */
    fun tryCommitShow(): Boolean {
        // Abandon and commit exclude each other: whichever is set first makes the other return
        // false.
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
        val outcome = reduceCredentialExpired(rewarded = request.rewarded && request.rewardedSlot)
        adFacadeBridgeLogger.d {
            "settle facade render, event=CredentialExpired, outcome=$outcome"
        }
        request.deferred.complete(outcome)
    }

    /** 折算广告事件：完成 deferred，或标记激励已发放。 */
    private fun handleEvent(request: PendingRenderRequest, event: AdEvent) {
        // The first Settle fixes the outcome; every event after it is only logged.
        if (request.deferred.isCompleted) {
            adFacadeBridgeLogger.d { "ignore late facade event, event=${event.debugName()}" }
            return
        }
        // This is set before the reduce so the reducer sees the end that this same event reports.
        if (event is AdEvent.PlayEnded) {
            request.playEnded = true
        }
        // 先记下上一次回调名供 settle line 携带，再写入当前事件名。
        val lastCallback = request.lastCallback
        request.lastCallback = event.debugName()
        when (
            val step = reduceAdEvent(
                event = event,
                rewarded = request.rewarded,
                playEnded = request.playEnded,
                rewardedSlot = request.rewardedSlot,
            )
        ) {
            // This does not complete the deferred; the caller keeps waiting for a later Settle.
            RenderStep.MarkRewarded -> {
                request.rewarded = true
                adFacadeBridgeLogger.d { "mark rewarded, event=${event.debugName()}" }
            }
            RenderStep.Ignore -> {
                adFacadeBridgeLogger.d { "ignore intermediate facade event, event=${event.debugName()}" }
            }
            is RenderStep.Settle -> {
                // Closed gets an info-level summary line carrying the previous callback name;
                // other settles log at debug level.
                if (event is AdEvent.Closed) {
                    adFacadeBridgeLogger.i {
                        closedSettleLogLine(
                            slot = request.config.slotCode,
                            placementId = request.config.placementId,
                            outcome = step.outcome,
                            lastCallback = lastCallback,
                            ended = request.rewarded && request.rewardedSlot,
                            playEnded = request.playEnded,
                            rewardedSlot = request.rewardedSlot,
                        )
                    }
                } else {
                    adFacadeBridgeLogger.d {
                        "settle facade render, event=${event.debugName()}, outcome=${step.outcome}"
                    }
                }
                request.deferred.complete(step.outcome)
            }
        }
    }
}
