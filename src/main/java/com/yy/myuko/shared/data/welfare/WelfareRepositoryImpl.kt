/*
 * Turns welfare API answers into domain results and keeps per-account copies so the welfare page
 * can open before the network replies. Each fetch goes through WelfareApi and maps any DomainError
 * to WelfareError.Generic. On success, most reads also write the raw answer into the page cache,
 * stamped with the current time. getWelfarePageSnapshot reads those entries back and maps each
 * one. prefetchWelfarePageSnapshot loads that snapshot ahead so peekWelfarePageSnapshot can answer
 * without suspending. Membership version numbers decide when the short-lived task list and the
 * memoized VIP info may still be used.
 */
package com.yy.myuko.shared.data.welfare

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.account.accountOwnerKeyProvider
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.welfare.api.WelfareApi
import com.yy.myuko.shared.data.welfare.local.WelfareCacheSettings
import com.yy.myuko.shared.data.welfare.local.WelfarePageCacheEntry
import com.yy.myuko.shared.data.welfare.local.WelfarePageCacheSettings
import com.yy.myuko.shared.data.welfare.mapper.toDomain
import com.yy.myuko.shared.data.welfare.mapper.toPrivilegeSupplyConfig
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.BindInviteCodeResult
import com.yy.myuko.shared.domain.welfare.model.ClaimResult
import com.yy.myuko.shared.domain.welfare.model.ExchangeOrderStatus
import com.yy.myuko.shared.domain.welfare.model.InviteInfo
import com.yy.myuko.shared.domain.welfare.model.MakeupResult
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyConfig
import com.yy.myuko.shared.domain.welfare.model.ReportShareResult
import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatusResult
import com.yy.myuko.shared.domain.welfare.model.SignInResult
import com.yy.myuko.shared.domain.welfare.model.SubscribeResult
import com.yy.myuko.shared.domain.welfare.model.TaskCenterInfo
import com.yy.myuko.shared.domain.welfare.model.TaskCompleteResult
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import com.yy.myuko.shared.domain.welfare.model.VipPlansResult
import com.yy.myuko.shared.domain.welfare.model.WalletInfo
import com.yy.myuko.shared.domain.welfare.model.WelfareCachedPart
import com.yy.myuko.shared.domain.welfare.model.WelfareHub
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshot
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshotPeek
import com.yy.myuko.shared.domain.welfare.model.welfareBusinessDateOfEpochMs
import kotlin.concurrent.Volatile

/**
 * [WelfareRepository] over [WelfareApi]. The task list is kept a short while per account in [cache];
 * each page part that arrives is stored in [pageCache] so the page can open on it next time. A
 * reward that grants membership marks the current membership stale through
 * [membershipInvalidationHandler]; a change of [membershipVersionProvider] drops the memoized VIP info
 * and the cached task list, whose coin balance a redeemed card or exchange has changed, and a
 * successful activity claim or invite bind drops that list too.
 */
class WelfareRepositoryImpl(
    private val api: WelfareApi,
    private val cache: WelfareCacheSettings,
    authSession: AuthSessionManager?,
    private val pageCache: WelfarePageCacheSettings,
    private val membershipVersionProvider: () -> Long,
    private val membershipInvalidationHandler: () -> Unit,
) : WelfareRepository {
    /**
     * Invoked afresh on every read and write, so each cache entry is keyed by the account that is
     * current at that moment, not at construction.
     */
    private val ownerKey = accountOwnerKeyProvider(authSession)

    /**
     * Assigned only by prefetchWelfarePageSnapshot and reset by clear; it is NotReady until the
     * first prefetch finishes.
     */
    @Volatile
    private var prefetched: WelfarePageSnapshotPeek = WelfarePageSnapshotPeek.NotReady

    /**
     * Version under which the last successful vip.info answer arrived; while it is null,
     * getVipCenterInfo always forces a server call.
     */
    @Volatile
    private var vipInfoMembershipVersion: Long? = null

    /** The membership version the cached task list (and its coin balance) was fetched under. */
    @Volatile
    private var taskListMembershipVersion: Long? = null

    /**
     * Every API failure becomes the generic welfare error; no more specific WelfareError case is
     * produced in this class.
     */
    private fun DomainError.toWelfareError(): WelfareError = WelfareError.Generic(toGenericError())

    /**
     * The left side is mapped first, and map runs only on a success value.
     */
    private fun <T, R> Either<DomainError, T>.toResult(map: (T) -> R): Either<WelfareError, R> =
        mapLeft { it.toWelfareError() }.map(map)

    /** A granted membership changes what vip.info answers. */
    private fun onMembershipGranted() {
        // With the memo gone, the next getVipCenterInfo asks the server even if the membership
        // version has not moved yet.
        api.invalidateVipInfoMemo()
        membershipInvalidationHandler()
    }

    /**
     * The cached list is used only when the caller does not force, the list was fetched under the
     * current membership version, and the entry is under 60 s old. For example, a list fetched at
     * version 3 thirty seconds ago is reused, but after an exchange moves the version to 4 the
     * network is asked. A null cache read falls through to the network.
     */
    override suspend fun getTaskCenterInfo(forceRefresh: Boolean): Either<WelfareError, TaskCenterInfo> {
        val owner = ownerKey()
        // Read before the fetch, so a membership change during the request leaves the older
        // version stored and the next call fetches again.
        val version = membershipVersionProvider()
        // taskListMembershipVersion lives only in memory and starts null, so the first call after
        // start always hits the network, however fresh the stored list is.
        if (!forceRefresh && taskListMembershipVersion == version && cache.isFresh(owner, TASK_LIST_TTL_MS)) {
            cache.read(owner)?.let { return Either.Right(it.toDomain()) }
        }
        // On failure nothing is written and the error is returned; on success the version, the
        // short-lived cache and the page cache are all updated.
        return api.getTaskList().onRight {
            taskListMembershipVersion = version
            cache.write(owner, it)
            pageCache.writeTaskList(owner, it, currentTimeMillis())
        }.toResult { it.toDomain() }
    }

    /**
     * Empties the page cache, makes peek answer NotReady again and drops the VIP memo; the
     * short-lived task-list cache and both version fields are left as they are.
     */
    override suspend fun clear() {
        pageCache.clear()
        prefetched = WelfarePageSnapshotPeek.NotReady
        api.invalidateVipInfoMemo()
    }

    override suspend fun getVipCenterInfo(forceRefresh: Boolean): Either<WelfareError, VipCenterInfo> {
        val version = membershipVersionProvider()
        // For example, if the last fetch ran at version 2 and the version is now 3, force is true
        // and the memo is bypassed.
        val force = forceRefresh || vipInfoMembershipVersion != version
        // onRight also runs when the API answers from its memo, so the page cache is rewritten
        // with a new save time even without a server call.
        return api.getVipCenterInfo(force).onRight {
            vipInfoMembershipVersion = version
            pageCache.writeVipCenterInfo(ownerKey(), it, currentTimeMillis())
        }.toResult { it.toDomain() }
    }

    /**
     * Always asks the server; a successful answer is stored as the page's vipPlans partition.
     */
    override suspend fun getVipPlans(forceRefresh: Boolean): Either<WelfareError, VipPlansResult> =
        api.getVipPlans().onRight { pageCache.writeVipPlans(ownerKey(), it, currentTimeMillis()) }.toResult { it.toDomain() }

    /**
     * Wallet info is not written to the page cache, so it never appears in the snapshot.
     */
    override suspend fun getWalletInfo(forceRefresh: Boolean): Either<WelfareError, WalletInfo> =
        api.getWalletInfo().toResult { it.toDomain() }

    /**
     * A successful answer becomes the rewardPreview partition of the page cache.
     */
    override suspend fun getSignInRewardPreview(): Either<WelfareError, SignInCalendar> =
        api.getSignInRewardPreview().onRight { pageCache.writeRewardPreview(ownerKey(), it, currentTimeMillis()) }
            .toResult { it.toDomain() }

    override suspend fun getSignInDoubleStatus(): Either<WelfareError, SignInDoubleStatusResult> =
        api.getSignInDoubleStatus().toResult { it.toDomain() }

    /**
     * The page cache is changed only when the server reports success. Membership granting is
     * checked afterwards on the mapped result, through the milestone reward.
     */
    override suspend fun signIn(): Either<WelfareError, SignInResult> =
        api.signIn().onRight { response ->
            if (!response.success) return@onRight
            // One timestamp serves both as today and as the entry's save time.
            val now = currentTimeMillis()
            // The stored calendar now shows today signed, so the page opens on the right state.
            pageCache.signRewardPreviewToday(
                ownerKey = ownerKey(),
                signDays = response.newSignDays,
                todayMs = now,
                isSameBusinessDay = { a, b -> welfareBusinessDateOfEpochMs(a) == welfareBusinessDateOfEpochMs(b) },
                savedAtMs = now,
                serverData = null,
            )
        }.toResult { it.toDomain() }.onRight { if (it.milestoneReward?.isMembership == true) onMembershipGranted() }

    /**
     * Makeup sign-in leaves the page cache and the membership state untouched.
     */
    override suspend fun makeupSignIn(day: Int?): Either<WelfareError, MakeupResult> =
        api.makeupSignIn(day).toResult { it.toDomain() }

    /**
     * Only a successful reward of VipHours or SvipHours counts as a membership grant; coin rewards
     * change nothing here.
     */
    override suspend fun completeTask(taskCode: String, nonce: String?): Either<WelfareError, TaskCompleteResult> =
        api.completeTask(taskCode, nonce).toResult { it.toDomain() }.onRight { result ->
            if (result.success && (result.rewardType == TaskRewardType.VipHours || result.rewardType == TaskRewardType.SvipHours)) {
                onMembershipGranted()
            }
        }

    override suspend fun reportShare(channel: String, reportNo: String?): Either<WelfareError, ReportShareResult> =
        api.reportShare(channel, reportNo).toResult { it.toDomain() }

    /**
     * A coin exchange that grants VIP also marks membership stale.
     */
    override suspend fun subscribeWithCoins(planId: String, idempotencyKey: String?): Either<WelfareError, SubscribeResult> =
        api.subscribe(planId, idempotencyKey).toResult { it.toDomain() }.onRight { if (it.vipGranted) onMembershipGranted() }

    override suspend fun getExchangeOrderStatus(idempotencyKey: String): Either<WelfareError, ExchangeOrderStatus> =
        api.getExchangeOrderStatus(idempotencyKey).toResult { it.toDomain() }

    override suspend fun getWelfareHub(): Either<WelfareError, WelfareHub> = api.getWelfareHub().toResult { it.toDomain() }

    /**
     * Setting the version to null ensures it cannot equal the provider's value, so the next
     * getTaskCenterInfo fetches the list again.
     */
    override suspend fun claimActivity(activityId: String, promoCode: String?): Either<WelfareError, ClaimResult> =
        api.claimActivity(activityId, promoCode).toResult { it.toDomain() }.onRight { if (it.success) taskListMembershipVersion = null }

    override suspend fun getInviteInfo(): Either<WelfareError, InviteInfo> = api.getInviteInfo().toResult { it.toDomain() }

    override suspend fun bindInviteCode(code: String): Either<WelfareError, BindInviteCodeResult> =
        api.bindInviteCode(code).toResult { it.toDomain() }.onRight { if (it.success) taskListMembershipVersion = null }

    /**
     * The task code is fixed by PrivilegeSupplyConfig, so this always reads the one
     * privilege-supply task config.
     */
    override suspend fun getPrivilegeSupplyConfig(): Either<WelfareError, PrivilegeSupplyConfig> =
        api.getTaskConfig(PrivilegeSupplyConfig.TASK_CODE.code).toResult { it.toPrivilegeSupplyConfig() }

    /**
     * Returns null when the owner has no record. Otherwise each stored partition is mapped to the
     * domain with its own save time, and missing partitions stay null.
     */
    override suspend fun getWelfarePageSnapshot(): WelfarePageSnapshot? {
        val record = pageCache.read(ownerKey()) ?: return null
        // Pairs a mapped value with the time its partition was saved, so callers can judge the age
        // of each part on its own.
        fun <A, D> WelfarePageCacheEntry<A>.part(map: (A) -> D) = WelfareCachedPart(map(value), savedAtMs)
        return WelfarePageSnapshot(
            taskCenter = record.taskList?.part { it.toDomain() },
            rewardPreview = record.rewardPreview?.part { it.toDomain() },
            vipCenterInfo = record.vipInfo?.part { it.toDomain() },
            vipPlans = record.vipPlans?.part { it.toDomain() },
            watchProgress = record.watchProgress?.part { it.toDomain() },
        )
    }

    /**
     * Does not suspend and does not read storage; it returns whatever the last prefetch or clear
     * left.
     */
    override fun peekWelfarePageSnapshot(): WelfarePageSnapshotPeek = prefetched

    override suspend fun prefetchWelfarePageSnapshot() {
        // Reads the stored snapshot once: Hit when a record exists, Empty when none does.
        prefetched = getWelfarePageSnapshot()?.let { WelfarePageSnapshotPeek.Hit(it) } ?: WelfarePageSnapshotPeek.Empty
    }

    private companion object {
        /**
         * 60 000 ms, i.e. one minute, is how long the short-lived task-list cache counts as fresh.
         */
        const val TASK_LIST_TTL_MS = 60_000L
    }
}
