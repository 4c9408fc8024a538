/*
 * Reloads the current membership either through the repository's own refresh (invoke) or through a
 * fetch supplied by the caller (withFetch). Both paths then run the same post-processing. Failures
 * are logged rather than thrown, and post-processing runs even after a failed refresh, so cache
 * invalidation and the entitlement signal happen on every call.
 */
package com.yy.myuko.shared.domain.membership.usecase

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.error.MembershipError
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import kotlin.coroutines.cancellation.CancellationException

/**
 * 刷新会员身份 use case。
 *
 * 强制复拉会员身份并写入本地 SSOT,随后作废强感知缓存,
 * 并向 [MembershipEntitlementChangeBus] 发出权益变更信号。
 */
class RefreshMembershipUseCase(
    private val membershipRepository: MembershipRepository,
    private val entitlementChangeBus: MembershipEntitlementChangeBus,
    /**
     * 强感知缓存联动失效:
     * - `null` → 跳过联动;
     * - 注入实例 → 会员刷新后清光全部强感知缓存。
     */
    private val detailSnapshots: VideoDetailSnapshotRepository?,
) {
    private val logger: Logger = logger("RefreshMembership")

    suspend operator fun invoke() {
        // The result is folded: a Left is only logged and a Right is ignored, so invoke returns
        // normally either way and the caller cannot tell whether the refresh succeeded.
        membershipRepository.refreshCurrentMembership(true).fold(
            ifLeft = { error: MembershipError ->
                logger.w { "强刷会员身份失败(${error.message}),SSOT 保持原值,等待自然刷新面收敛" }
            },
            ifRight = {},
        )
        afterRefresh()
    }

    /**
     * 用调用方提供的 fetch lambda 拉取会员信息并写入 SSOT。
     *
     * @return 刷新后的 [CurrentMembership];未拿到时为 null。
     */
    suspend fun withFetch(fetch: suspend () -> VipCenterInfo?): CurrentMembership? {
        val membership = membershipRepository.refreshCurrentMembershipWith(fetch)
        // A null result is logged but still returned, so callers of withFetch must handle null
        // themselves.
        if (membership == null) {
            logger.w { "强刷会员身份失败(vip.info 未拿到),SSOT 保持原值,等待自然刷新面收敛" }
        }
        afterRefresh()
        return membership
    }

    /**
     * 公共后处理：联动失效强感知缓存 + 广播权益变更信号。
     *
     * 缓存作废失败只记日志,不阻止信号广播。
     */
    private suspend fun afterRefresh() {
        detailSnapshots?.let { snapshots ->
            try {
                // Any failure other than cancellation is only logged, so the signal below is still emitted.
                snapshots.invalidateAllStrong()
            } catch (e: Throwable) {
                // Catching Throwable would also trap coroutine cancellation, so it is rethrown to
                // keep cancellation propagating.
                if (e is CancellationException) throw e
                logger.w { "强感知缓存作废失败(${e::class.simpleName})" }
            }
        }
        // The signal is emitted after the invalidation attempt, so listeners react only after
        // cached snapshots were cleared or the failure was logged.
        entitlementChangeBus.emitChange()
    }
}
