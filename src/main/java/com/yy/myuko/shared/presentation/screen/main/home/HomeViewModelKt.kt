/*
 * Stateless helpers and constants for the home screen. They derive a subscription session key from
 * login state and classify notice errors and refetch triggers. They also choose prefetch page
 * indices, decide whether the VIP redeem entry is available, and find the selected category when
 * it is in error. Others produce short log labels for category loading results. The backoff lists,
 * wait cap and reuse windows are plain values read elsewhere. For example,
 * contentChannelWaitCapMillis evaluates to max(5000, 20000) = 20000.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.rdic.isRdicGatewayTransient
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.common.isChannelDisconnected
import com.yy.myuko.shared.domain.notice.error.NoticeListError
import com.yy.myuko.shared.domain.welfare.model.TaskCenterInfo
import com.yy.myuko.shared.domain.welfare.model.findWatchAdVipTask
import com.yy.myuko.shared.domain.welfare.model.isWatchAdVipEntryVisible
import kotlin.math.abs
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Unknown and LoggedOut both map to null. A logged-in user whose userId is null gets "logged-in:"
 * with an empty suffix, so all such users share one key.
 */
internal fun homeSubscriptionSessionKey(loginState: LoginState): String? = when (loginState) {
    LoginState.Unknown, LoginState.LoggedOut -> null
    is LoginState.LoggedIn -> "logged-in:${loginState.userId.orEmpty()}"
}

/** 公告错误是否为通道断开。 */
internal fun isNoticeChannelDisconnected(e: NoticeListError): Boolean =
    e is NoticeListError.Generic && e.error.isChannelDisconnected()

/** 未忙碌或要求立即时允许拉取公告。 */
fun noticeRefetchAllowedNow(isBusy: Boolean, forceNow: Boolean): Boolean =
    !isBusy || forceNow

/** 任务可完成且入口可见时，VIP 兑换入口可用。 */
fun resolveVipRedeemAvailability(
    taskCenterInfo: TaskCenterInfo,
    vipHomeAdRedeemEntryEnabled: Boolean,
): Boolean {
    // With no watch-ad VIP task the entry is unavailable, whatever vipHomeAdRedeemEntryEnabled
    // says.
    val task = taskCenterInfo.findWatchAdVipTask() ?: return false
    return task.canComplete &&
        isWatchAdVipEntryVisible(task.entryVisible, null, vipHomeAdRedeemEntryEnabled, false, false)
}

/**
 * Only errors wrapped in NoticeListError.Generic can count here: a disconnected channel, or a
 * GenericError.Network.Timeout through isNoticeTimeout.
 */
internal fun isNoticeTransportFailure(e: NoticeListError): Boolean =
    (e is NoticeListError.Generic && e.error.isChannelDisconnected()) || isNoticeTimeout(e)

internal fun isNoticeTimeout(e: NoticeListError): Boolean =
    e is NoticeListError.Generic && e.error is GenericError.Network.Timeout

/** 网络恢复或传输层重连视为连通性恢复。 */
internal fun isConnectivityRecovery(trigger: NoticeRefetchTrigger): Boolean =
    trigger == NoticeRefetchTrigger.NetworkRestored || trigger == NoticeRefetchTrigger.TransportConnected

/**
 * 预取目标下标：排除当前页，只取距离不超过 [radius] 的页，按距离（再按下标）排序，只留空闲的。
 */
fun prefetchTargetIndices(
    count: Int,
    currentIndex: Int,
    radius: Int,
    isIdle: (Int) -> Boolean,
): List<Int> =
    (0 until count)
        .filter { it != currentIndex && abs(it - currentIndex) <= radius }
        .sortedWith(compareBy<Int>({ abs(it - currentIndex) }, { it }))
        .filter(isIdle)

/** 内容通道等待上限（毫秒）。 */
internal val contentChannelWaitCapMillis = max(5_000L, 20_000L)

/** 内容首次加载的重试退避（毫秒）。 */
internal val CONTENT_FIRST_LOAD_RETRY_BACKOFF_MS = listOf(500L, 1_000L, 2_000L)

/** 分类列表重试的退避间隔（毫秒）。 */
internal val CATEGORIES_RETRY_BACKOFF_MS = listOf(1_000L, 2_000L, 4_000L, 8_000L)

/** 公告重试的退避间隔（毫秒）。 */
internal val NOTICE_RETRY_BACKOFF_MS = listOf(1_000L, 2_000L, 4_000L)

/** 内容超时/断网后的重试间隔（毫秒）。 */
internal val CONTENT_TIMEOUT_RETRY_BACKOFF_MS = listOf(2_000L, 4_000L, 8_000L)

/** VIP 兑换额度结果的复用窗口。 */
val VIP_REDEEM_QUOTA_REUSE_WINDOW: Duration = 3.toDuration(DurationUnit.SECONDS)

/** 当前选中分类处于错误态时返回其 id，否则返回 null。 */
internal fun currentErrorCategoryId(state: HomeState): String? {
    // If categories are not Loaded, this is null and so is the result.
    val categories = (state.categoriesLoadState as? CategoriesLoadState.Loaded)?.categories
    // getOrNull guards an out-of-range index; for example, categoryIndex 5 with three categories
    // gives null. The id is returned only when its content entry is Error, and a missing entry is
    // not Error.
    return categories?.getOrNull(state.categoryIndex)?.id
        ?.takeIf { state.categoryContents[it] is CategoryContentState.Error }
}

/** 分类加载结果的短标签。 */
internal fun categoriesOutcomeLabel(timedOut: Boolean, ok: Boolean): String = when {
    // timedOut takes priority, so timedOut=true with ok=true still yields "timeout".
    timedOut -> "timeout"
    ok -> "ok"
    else -> "failed"
}

/** 错误短标签：对外只输出稳定短字符串，不暴露业务码。 */
internal fun categoriesRetryReason(either: Either<GenericError, *>?): String = when {
    // A null result counts as a timeout, matching categoriesOutcomeLabel. A Right result, or a
    // Left that is not gateway-transient, yields "transport".
    either == null -> "timeout"
    either.leftOrNull()?.isRdicGatewayTransient() == true -> "gateway"
    else -> "transport"
}

/** 分类内容预取的配置。 */
internal object ContentPrefetchConfig {
    /** 同一分类两次预取的最短间隔。 */
    val TTL: Duration = 60.toDuration(DurationUnit.SECONDS)
}
