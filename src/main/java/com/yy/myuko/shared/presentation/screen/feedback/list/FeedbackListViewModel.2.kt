package com.yy.myuko.shared.presentation.screen.feedback.list

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheFirstStore
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.feedback.model.FeedbackListResult
import com.yy.myuko.shared.presentation.common.KoinRawCacheStore
import com.yy.myuko.shared.presentation.common.MappedCacheStore
import com.yy.myuko.shared.presentation.common.koinAccountOwner
import kotlinx.datetime.Clock

/**
 * 反馈列表 cache-first loader：从 Koin 取当前账号 owner，落盘时转换为 snapshot。
 */
internal fun feedbackListLoader(
    ownerKey: () -> String? = koinAccountOwner,
    nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    cacheEnabled: Boolean = true,
    store: CacheFirstStore<FeedbackListResult> = MappedCacheStore(
        delegate = KoinRawCacheStore(
            storagePrefix = "cf_feedback_list",
            serializer = FeedbackListSnapshot.serializer()
        ),
        toStored = FeedbackListSnapshot.Companion::of,
        fromStored = FeedbackListSnapshot::toResult
    )
): CacheFirstLoader<FeedbackListResult> = CacheFirstLoader(
    name = "cfFeedbackList",
    ownerKey = ownerKey,
    store = store,
    refreshPolicy = CacheRefreshPolicy.records,
    nowMillis = nowMillis,
    cacheEnabled = cacheEnabled
)

/**
 * 用首页 result 按 id 合并列表，并刷新总数、已加载数和页码。
 */
internal fun FeedbackListUiState.withFirstPage(result: FeedbackListResult): FeedbackListUiState {
    // Existing items are merged by id with the new page, but loadedCount comes from the page
    // alone. A first page of 10 items sets it to 10, however many entries items ends up holding.
    // totalCount takes the new result's value, and page resets to 1.
    return copy(
        items = mergeById(items, result.items) { item -> item.id },
        totalCount = result.totalCount,
        loadedCount = result.items.size,
        page = 1
    )
}
