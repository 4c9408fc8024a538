package com.yy.myuko.shared.presentation.screen.subscription

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedGroup
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedItem
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedResult
import com.yy.myuko.shared.presentation.common.ReadThroughCacheStore
import com.yy.myuko.shared.presentation.common.koinAccountOwner
import com.yy.myuko.shared.presentation.common.readNow

import kotlin.time.Clock

/**
 * Merges instead of replacing so unchanged groups keep their instances, resets paging to page 1
 * and clears cache, stale and error flags.
 */
private fun SubscriptionUiState.applyFirstPage(
    result: SubscriptionFeedResult,
) = copy(
    isLoading = false,
    groups = mergeFirstPageGroups(groups, result.groups),
    isLoadingMore = false,
    pageIndex = 1,
    totalPages = result.totalPages,
    isMarkReadPending = true,
    isShowingCache = false,
    errorMessage = null,
    isStale = false,
    checkTrigger = null,
)

/**
 * 「全部标已读」：仅把同一份数据里每条 item 的 `isRead` 置 true，
 * 其它字段（分组、分页游标、总页数等）一律原样保留。
 */
private fun SubscriptionFeedResult.markAllRead() = copy(
    groups = groups.map { group ->
        group.copy(
            items = group.items.map { it.copy(isRead = true) },
        )
    },
)

private fun mergeFirstPageGroups(
    current: List<SubscriptionFeedGroup>,
    incoming: List<SubscriptionFeedGroup>,
): List<SubscriptionFeedGroup> {
    // Groups are keyed by date; each incoming group first has its items merged into the current
    // group with the same date.
    val merged = mergeById(current, incoming.map { group ->
        mergeGroupItems(current.find { it.date == group.date }, group)
    }) { it.date }
    // 内容未变时沿用原列表实例
    return if (merged == current) current else merged
}

private fun mergeGroupItems(
    current: SubscriptionFeedGroup?,
    incoming: SubscriptionFeedGroup,
): SubscriptionFeedGroup {
    if (current == null) return incoming
    val items = mergeById(current.items, incoming.items) { it.videoId }
    // Keeps the current group instance when mergeById hands back the current item list itself.
    return if (items === current.items) current else incoming.copy(items = items)
}

/**
 * Used for later pages: new dates append at the end; for a shared date, items concatenate and
 * distinctBy keeps the first per videoId, so existing items win over duplicates.
 */
internal fun mergeSubscriptionFeedGroups(
    current: List<SubscriptionFeedGroup>,
    incoming: List<SubscriptionFeedGroup>,
): List<SubscriptionFeedGroup> {
    val merged = current.toMutableList()
    incoming.forEach { group ->
        val index = merged.indexOfFirst { it.date == group.date }
        if (index < 0) {
            merged += group
        } else {
            val existing = merged[index]
            merged[index] = existing.copy(
                items = (existing.items + group.items).distinctBy { it.videoId },
            )
        }
    }
    return merged
}

internal fun subscriptionFeedLoader(
    ownerKey: () -> String? = koinAccountOwner,
    nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    enabled: Boolean = true,
): CacheFirstLoader<SubscriptionFeedResult> =
    CacheFirstLoader(
        name = "cfSubscriptionFeed",
        ownerKey = ownerKey,
        store = ReadThroughCacheStore { key ->
            key.toIntOrNull()?.let { page -> readNow { subscriptionFeedPage(page) } }
        },
        refreshPolicy = CacheRefreshPolicy.records,
        nowMillis = nowMillis,
        cacheEnabled = enabled,
    )
