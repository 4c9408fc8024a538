/*
 * Throttles VIP redeem quota queries and runs them on a background scope. Each request is tagged
 * with an increasing generation, so whoever handles the dispatched action can drop stale results
 * with isCurrent. enqueue checks login and visibility, applies the minimum interval unless forced,
 * then launches the use case. Failures are only logged. cancel ends the scope, after which new
 * launches do not run.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import kotlin.time.TimeSource
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** 两次非强制刷新 VIP 兑换额度的最短间隔（毫秒）。 */
internal val VIP_REDEEM_QUOTA_REFRESH_MIN_INTERVAL_MILLIS: Long = VIP_REDEEM_QUOTA_REUSE_WINDOW.inWholeMilliseconds

/**
 * VIP 兑换额度刷新：每次请求领一个新的 generation（[VipRedeemQuotaRefreshClaim]），结果以
 * [HomeAction.VipRedeemQuotaLoaded] 带回；只有最新一代的结果算数（[isCurrent]）。
 * 未登录或首页不可见时不请求；非强制请求在 [minIntervalMillis] 内复用上次结果。
 */
internal class VipRedeemQuotaRefreshCoordinator(
    private val useCase: GetTaskListUseCase,
    private val dispatchAction: (HomeAction) -> Unit,
    private val isAuthenticated: () -> Boolean,
    private val isScreenActive: () -> Boolean,
    private val minIntervalMillis: Long,
    logTag: String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val logger = logger(logTag)
    private val generation = atomic(0L)
    private val lastRequestMark = atomic<TimeSource.Monotonic.ValueTimeMark?>(null)

    fun enqueue(force: Boolean) {
        if (!isAuthenticated() || !isScreenActive()) return
        val last = lastRequestMark.value
        // Example: with minIntervalMillis 60000, a non-forced call 20 s after the last request
        // returns early. A forced call skips the interval and resets the mark.
        if (!force && last != null && last.elapsedNow().inWholeMilliseconds < minIntervalMillis) return
        // The mark is set at request time, not on success, so a failed query still blocks
        // non-forced retries for the interval.
        lastRequestMark.value = TimeSource.Monotonic.markNow()
        // The generation is bumped before launching, so a newer enqueue makes any in-flight result
        // fail isCurrent.
        val claim = VipRedeemQuotaRefreshClaim(force, generation.incrementAndGet())
        scope.launch {
            useCase(forceRefresh = claim.force).fold(
                ifLeft = { error -> logger.w { "VipRedeem｜额度查询失败 generation=${claim.generation} error=$error" } },
                ifRight = { info ->
                    val available = resolveVipRedeemAvailability(info, vipHomeAdRedeemEntryEnabled = true)
                    dispatchAction(HomeAction.VipRedeemQuotaLoaded(available, claim.generation))
                },
            )
        }
    }

    fun isCurrent(requestGeneration: Long): Boolean = requestGeneration == generation.value

    fun cancel() {
        scope.cancel()
    }
}
