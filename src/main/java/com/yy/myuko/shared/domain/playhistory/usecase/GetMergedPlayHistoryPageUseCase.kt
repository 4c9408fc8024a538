/*
 * Builds one page of the history screen from the device's play records and the paged cloud
 * history. invoke uses the login state, network reachability and the cloud fetch result to pick
 * between a local-mode page and a merged page. On the merged path it filters out tombstoned ids,
 * advances a cloud watermark and passes the local and cloud lists to
 * PlayHistoryTimelineMergePolicy. Each returned page carries a MergedPlayHistorySnapshot that the
 * caller hands back for the next page, so the local pool, the loaded cloud list and the running
 * counts of later pages all depend on the page before.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.core.system.network.NetworkReachability
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.MergedPlayHistoryPage
import com.yy.myuko.shared.domain.playhistory.model.MergedPlayHistorySnapshot
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.uniqueKey
import com.yy.myuko.shared.domain.playhistory.service.PlayHistoryTimelineMergePolicy

/**
 * 历史页的一页：本机记录与云端分页按时间线合并。
 *
 * - 未登录或离线：只有本机记录（本地模式），按页切；
 * - 已登录：取云端第 [pageIndex] 页，本机记录中落在本页时间段内（比云端游标新）的并进来；
 *   首页云端失败时退回本地模式并带上 [MergedPlayHistoryPage.cloudFallbackError]，后续页失败返回 Left；
 * - 删除墓碑中的视频两边都滤掉。
 */
class GetMergedPlayHistoryPageUseCase(
    private val getLocalVideoHistoriesUseCase: GetLocalVideoHistoriesUseCase,
    private val getRecentVideoHistoryUseCase: GetRecentVideoHistoryUseCase,
    private val fetchCloudHistoryUseCase: FetchCloudHistoryUseCase,
    private val getCurrentUserDeleteTombstoneVideoIdsUseCase: GetCurrentUserDeleteTombstoneVideoIdsUseCase,
    private val observeCurrentUserDeleteTombstoneVideoIdsUseCase: ObserveCurrentUserDeleteTombstoneVideoIdsUseCase,
    private val authRepository: AuthRepository,
    private val networkReachability: NetworkReachability,
) {
    /** 只用本机记录的首页，供先出首屏。 */
    suspend fun localFirstPage(pageSize: Int = PAGE_SIZE): Either<PlayHistoryError, MergedPlayHistoryPage> =
        localHistories().map { local -> localPage(local, 1, pageSize, null) }

    /**
     * Every use of snapshot is gated by pageIndex > 1, so page 1 (or any lower index) always
     * starts from freshly read local data and zero running counts.
     */
    suspend operator fun invoke(
        pageIndex: Int,
        pageSize: Int,
        snapshot: MergedPlayHistorySnapshot?,
    ): Either<PlayHistoryError, MergedPlayHistoryPage> {
        // Later pages reuse the snapshot's local list so the local set stays fixed across pages;
        // page 1 or a null snapshot rereads it, and a failed read ends the call with that Left.
        val local = snapshot?.localHistories?.takeIf { pageIndex > 1 }
            ?: when (val read = localHistories()) {
                is Either.Left -> return read
                is Either.Right -> read.value
            }
        val loggedIn = authRepository.loginState.value is LoginState.LoggedIn
        // Logged out gives a local-mode page with no fallback error, whatever the network state.
        if (!loggedIn) return localPage(local, pageIndex, pageSize, null).right()
        // Offline while logged in, page 1 still shows local records and sets the network error as
        // cloudFallbackError; a later page fails outright, because local mode has nothing after
        // page 1.
        if (!networkReachability.isOnline()) {
            if (pageIndex > 1) return Either.Left(PlayHistoryError.LoadFailed("网络不可用"))
            return localPage(local, pageIndex, pageSize, PlayHistoryError.LoadFailed("网络不可用")).right()
        }
        // The cloud is fetched only after the login and network checks have passed.
        val cloud = when (val fetched = fetchCloudHistoryUseCase(pageIndex, pageSize)) {
            is Either.Left -> {
                // Same split as offline: a failed later page returns the fetch error unchanged,
                // and a failed first page falls back to local mode carrying that error.
                if (pageIndex > 1) return fetched
                return localPage(local, pageIndex, pageSize, fetched.value).right()
            }
            is Either.Right -> fetched.value
        }
        // Tombstones are read afresh for each cloud page; a failed read counts as no deletions.
        val deleted = deletedIds()
        // cloudPage is what gets shown, while cloud.histories still includes the tombstoned
        // entries and feeds the watermark and hiddenCloudCount.
        val cloudPage = cloud.histories.filter { it.videoId !in deleted }
        // For example, pages = 3 makes page 3 and any index past it the last page, and pages = 0
        // marks even page 1 exhausted.
        val exhausted = pageIndex >= cloud.pages
        // This is null on the first page or when the snapshot holds no watermark.
        val previousWatermark = snapshot?.cloudWatermarkUpdatedAt.takeIf { pageIndex > 1 }
        // The watermark is computed from the unfiltered cloud list, so tombstoned entries count
        // toward it.
        val watermark = PlayHistoryTimelineMergePolicy.advanceCloudWatermark(previousWatermark, cloud.histories)
        // Local entries newer than the previous page's watermark were already merged there.
        val localPool = if (previousWatermark == null) local else local.filter { it.updatedAt < previousWatermark }
        // PlayHistoryTimelineMergePolicy decides which pooled local entries land on this page,
        // using the new watermark and the exhausted flag.
        val merged = PlayHistoryTimelineMergePolicy.merge(localPool, cloudPage, watermark, exhausted)
        // Collects every visible cloud entry loaded so far; page 1 starts from an empty list.
        val loaded = (snapshot?.loadedCloudHistories.takeIf { pageIndex > 1 }.orEmpty() + cloudPage)
        // Counts local records whose uniqueKey matches no loaded cloud entry, e.g. 10 local
        // records of which 4 already appeared in the cloud give 6. Because loaded only grows while
        // local stays fixed, this count never rises from one page to the next.
        val localOnly = local.count { l -> loaded.none { it.uniqueKey() == l.uniqueKey() } }
        // total treats a negative cloud total as 0, e.g. a cloud total of 50 plus localOnly 6
        // gives 56, and pages stays the cloud's count. hiddenCloudCount adds this page's
        // tombstoned entries to the running count, e.g. 20 fetched and 18 shown adds 2.
        return MergedPlayHistoryPage(
            histories = merged,
            pageIndex = pageIndex,
            pageInfo = PageInfo(total = maxOf(cloud.total, 0) + localOnly, pages = cloud.pages),
            isLocalMode = false,
            isCloudExhausted = exhausted,
            snapshot = MergedPlayHistorySnapshot(
                localHistories = local,
                loadedCloudHistories = loaded,
                cloudWatermarkUpdatedAt = watermark,
                hiddenCloudCount = (snapshot?.hiddenCloudCount.takeIf { pageIndex > 1 } ?: 0) + (cloud.histories.size - cloudPage.size),
            ),
        ).right()
    }

    /**
     * A failed tombstone read becomes an empty set, so it hides nothing instead of failing the
     * page.
     */
    private suspend fun deletedIds(): Set<String> =
        getCurrentUserDeleteTombstoneVideoIdsUseCase().getOrNull().orEmpty()

    /**
     * Drops tombstoned videos from the local records; only a failure of the local read is passed
     * on.
     */
    private suspend fun localHistories(): Either<PlayHistoryError, List<PlayHistory>> {
        val deleted = deletedIds()
        return getLocalVideoHistoriesUseCase().map { list -> list.filter { it.videoId !in deleted } }
    }

    /**
     * The snapshot carries only the local list, which a later invoke for page 2 or beyond reuses
     * instead of rereading; isCloudExhausted is always false here.
     */
    private fun localPage(
        local: List<PlayHistory>,
        pageIndex: Int,
        @Suppress("UNUSED_PARAMETER") pageSize: Int,
        cloudError: PlayHistoryError?,
    ): MergedPlayHistoryPage {
        // Local mode has no paging: the first page holds every local entry (the store keeps a
        // bounded number), later pages are empty.
        return MergedPlayHistoryPage(
            histories = if (pageIndex <= 1) local else emptyList(),
            pageIndex = pageIndex,
            pageInfo = PageInfo(total = local.size, pages = 1),
            isLocalMode = true,
            isCloudExhausted = false,
            snapshot = MergedPlayHistorySnapshot(localHistories = local),
            cloudFallbackError = cloudError,
        )
    }

    private companion object {
        /**
         * This default applies only to localFirstPage; invoke always takes its size from the
         * caller.
         */
        const val PAGE_SIZE = 20
    }
}
