/*
 * Describes membership state: the catalog and current membership as observable flows, and flags
 * for whether the server confirmed them. Refresh operations return a MembershipError on failure.
 */
package com.yy.myuko.shared.domain.membership

import arrow.core.Either
import com.yy.myuko.shared.domain.membership.error.MembershipError
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import kotlinx.coroutines.flow.StateFlow

/** 会员目录与当前会员身份（本地 SSOT）。实现在 data 层。 */
interface MembershipRepository {
    val catalog: StateFlow<MembershipCatalog?>
    val currentMembership: StateFlow<CurrentMembership?>

    fun clearCurrentMembership()

    /** 读取并复位旧账号迁移后的补刷标记。 */
    fun consumeLegacyAdoptionRefresh(): Boolean

    /**
     * GetMembershipCatalogUseCase reuses the held catalog only when this is true and no refresh is
     * forced.
     */
    fun isCatalogServerConfirmed(): Boolean

    /** 当前会员状态是否已由服务端确认且属于 [ownerUserId]。 */
    fun isServerConfirmedFor(ownerUserId: String?): Boolean

    fun markCurrentMembershipStale()

    /**
     * Called by GetMembershipCatalogUseCase when there is no confirmed catalog or a refresh is
     * forced.
     */
    suspend fun refreshCatalog(): Either<MembershipError, MembershipCatalog>

    suspend fun refreshCurrentMembership(force: Boolean): Either<MembershipError, CurrentMembership>

    suspend fun refreshCurrentMembershipOnEvent(): Either<MembershipError, CurrentMembership>

    /** 用调用方给的 fetch 拉取会员信息并写入；未拿到时为 null。 */
    suspend fun refreshCurrentMembershipWith(fetchVip: suspend () -> VipCenterInfo?): CurrentMembership?

    fun resolveProvisionalMembership(ownerUserId: String?): Boolean
}
