/*
 * Turns task-center data into a watch-ad VIP quota snapshot, either as an episode action after a
 * load or as a cache entry written ahead of time. loadVipAdQuotaAction maps a successful load to
 * VipAdQuotaLoaded and any other outcome to VipAdQuotaLoadFailed. prewrite works out the viewer
 * and membership, then stores the snapshot under a key that watchAdVipBannerCacheKey builds from
 * viewerKeyOf and the membership level.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.welfare.model.TaskCenterInfo
import com.yy.myuko.shared.domain.welfare.model.isWatchAdVipQuotaExhausted
import com.yy.myuko.shared.domain.welfare.model.watchAdVipEntryVisible
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Default upper bound on how long prewrite waits for a first non-null membership value.
 */
private val PREWRITE_MEMBERSHIP_WAIT: Duration = 10.seconds

internal suspend fun loadVipAdQuotaAction(
    onError: (Throwable) -> Unit,
    load: suspend () -> Either<*, TaskCenterInfo>,
): EpisodeAction =
    runCatching {
        // A Left result becomes null here, so it ends as VipAdQuotaLoadFailed without calling
        // onError.
        load().getOrNull()?.let { info ->
            info.toWatchAdVipQuotaSnapshot().let { snapshot ->
                EpisodeAction.VipAdQuotaLoaded(
                    exhausted = snapshot.exhausted,
                    entryVisible = snapshot.entryVisible,
                )
            }
        }
    }.onFailure {
        // Rethrown so that coroutine cancellation is neither reported through onError nor turned
        // into a failed action.
        if (it is CancellationException) {
            throw it
        }
        onError(it)
    }.getOrNull() ?: EpisodeAction.VipAdQuotaLoadFailed

/**
 * 把 task-center 数据换算成快照，按当前身份与会员等级写入缓存。
 *
 * 登录态未知时不写；已登录但尚无会员值时，在 [timeout] 内等待首个会员值，超时则放弃。
 */
internal suspend fun prewrite(
    cache: WatchAdVipBannerDecisionCache,
    info: TaskCenterInfo,
    freshState: () -> LoginState?,
    membership: StateFlow<CurrentMembership?>?,
    timeout: Duration = PREWRITE_MEMBERSHIP_WAIT,
) {
    val snapshot = info.toWatchAdVipQuotaSnapshot()
    // 登录态未知时不预写。
    val currentState = freshState()
    if (currentState is LoginState.Unknown) {
        return
    }
    // A LoggedIn state with a blank userId counts as a guest, matching how viewerKeyOf builds the
    // key.
    val isUser = (currentState as? LoginState.LoggedIn)?.userId?.isNotBlank() == true
    // 已有会员值直接用；guest 不等会员；否则在超时内等首个非 null 的会员值。
    val seedMembership = membership?.value
    val resolvedMembership =
        when {
            seedMembership != null -> seedMembership
            !isUser -> null
            // A logged-in user with no membership flow to wait on gets no prewrite at all.
            membership == null -> return
            else -> withTimeoutOrNull(timeout) { membership.first { it != null } } ?: return
        }
    // 等待期间身份若已切换，则放弃本次预写。
    if (viewerKeyOf(freshState()) != viewerKeyOf(currentState)) return

    // 以预写开始时的身份与会员值生成缓存 key。
    val key = watchAdVipBannerCacheKey(currentState, resolvedMembership) ?: return
    cache.put(key, snapshot)
    episodePerfLogger.i {
        "event=vip_banner_prewrite viewer=${if (isUser) "user" else "guest"} " +
            "exhausted=${snapshot.exhausted} entryVisible=${snapshot.entryVisible}"
    }
}

/**
 * Both loadVipAdQuotaAction and prewrite build their snapshot here, so the loaded action and the
 * cached entry agree.
 */
internal fun TaskCenterInfo.toWatchAdVipQuotaSnapshot() =
    WatchAdVipQuotaSnapshot(
        exhausted = isWatchAdVipQuotaExhausted(),
        entryVisible = watchAdVipEntryVisible(),
    )

/**
 * 缓存 key 中的身份部分：已登录且 userId 非空为 `u:<userId>`，其余为 `guest`。
 */
internal fun viewerKeyOf(state: LoginState?): String {
    val userId = (state as? LoginState.LoggedIn)?.userId
    return if (userId.isNullOrBlank()) "guest" else "u:$userId"
}

/**
 * Watch-ad/VIP banner 缓存 key：`<身份>|<会员等级 levelId>`，非 Active 会员或无等级时为 `none`。
 * 登录态未知时返回 null。
 */
internal fun watchAdVipBannerCacheKey(
    freshState: LoginState?,
    memberValue: CurrentMembership?,
): String? {
    if (freshState is LoginState.Unknown) {
        return null
    }
    // For example, LoggedIn with userId "42" and an Active membership whose levelId is "v1" gives
    // "u:42|v1", and the same user with no membership gives "u:42|none".
    val levelKey = (memberValue as? CurrentMembership.Active)?.level?.levelId ?: "none"
    return "${viewerKeyOf(freshState)}|$levelKey"
}
