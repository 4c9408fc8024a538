/*
 * Pages through the current owner's favorites and hands the items, the stored baseline and the
 * current time to diffFollowUpdates. It then saves the new baseline and returns only the updates
 * that pass updateKeyFilter. The owner key is read before and after fetching.
 */
package com.yy.myuko.shared.domain.follow

import com.yy.myuko.shared.domain.favorite.FavoriteRepository
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import kotlinx.datetime.Clock

/**
 * 追更检查：拉当前账号的收藏，与上次基线比对得出新集数的提醒，并写回新基线。
 * 游客或拉取失败时不提醒、不改基线。
 */
class FollowUpdateChecker(
    private val repository: FavoriteRepository,
    private val snapshotStore: FollowSnapshotStore,
    private val accountOwnerKeyProvider: () -> String,
    private val updateKeyFilter: (String) -> Boolean,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    suspend fun check(): List<FollowUpdate> {
        val owner = accountOwnerKeyProvider()
        // A guest owner gets no updates and no baseline read or write.
        if (owner == GUEST) return emptyList()
        val items = mutableListOf<FavoriteItem>()
        var page = 1
        // This reads at most MAX_PAGES pages of PAGE_SIZE, so at most 200 favorites are compared;
        // for example, a list of 7 pages stops after page 4.
        while (page <= MAX_PAGES) {
            // Any failed page ends the whole check before the baseline is touched.
            val result = repository.getFavoriteList(page, PAGE_SIZE).getOrNull() ?: return emptyList()
            items += result.items
            if (page >= result.pageInfo.pages) break
            page++
        }
        val diff = diffFollowUpdates(snapshotStore.read(owner), items, nowMillis())
        // The owner may have changed while the pages were fetched; the baseline then belongs to
        // nobody and is dropped.
        if (accountOwnerKeyProvider() != owner) return emptyList()
        snapshotStore.write(owner, diff.snapshot)
        // The baseline is saved before filtering, so the filter only limits what this call
        // returns.
        return diff.updates.filter { updateKeyFilter(it.key) }
    }

    private companion object {
        const val GUEST = "guest"
        const val PAGE_SIZE = 50
        const val MAX_PAGES = 4
    }
}
