/*
 * Reacts to a network restore and leaves state unchanged. It re-fetches failed notices, then
 * either retries a failed category load or refreshes categories in the background. For the
 * selected category it either reloads errored content once or hands off to the reconnect refresh.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 网络恢复：公告拉取失败则重拉；分类加载失败则重试，否则按需后台刷新分类；
 * 当前分类内容出错则补拉一次，否则交给重连刷新。
 */
internal suspend fun handleNetworkRestored(
    model: HomeViewModel,
    state: ChangeableState<HomeState>,
    restored: Unit,
): ChangedState<HomeState> {
    model.requestNoticeRefetchIfFailed(NoticeRefetchTrigger.NetworkRestored)
    val cur = state.snapshot
    if (cur.categoriesLoadState is CategoriesLoadState.Error) {
        model.dispatchAction(HomeAction.RetryLoadCategories)
    } else {
        // compareAndSet clears the failure flag, so only one restore event starts this background
        // refresh.
        if (model.categoriesBackgroundRefreshFailed.compareAndSet(true, false)) {
            val shouldLog =
                (cur.categoriesLoadState as? CategoriesLoadState.Loaded)?.isBaselineFallback == true
            if (shouldLog) {
                model.logger.i { "categories_retry page=home trigger=network_restored" }
            }
            // Backoff delays are passed only when the loaded list is the baseline fallback;
            // otherwise an empty list is given.
            model.refreshCategoriesInBackground(
                if (shouldLog) model.categoriesRetryBackoffMillis else emptyList(),
            )
        } else {
            val categoriesRefreshJob = model.categoriesRefreshJob
            // A refresh that is still running only records that it should retry after this
            // restore; no second refresh is started.
            if (categoriesRefreshJob?.isActive == true) {
                model.categoriesRetryAfterRestore.value = true
            }
        }
        val categoriesState = cur.categoriesLoadState
        val loaded = categoriesState as? CategoriesLoadState.Loaded
        // getOrNull yields null when categoryIndex is out of range, which skips the content step.
        val cat = loaded?.categories?.getOrNull(cur.categoryIndex)?.id
        if (cat != null) {
            val content = cur.categoryContents[cat]
            if (content is CategoryContentState.Error) {
                if (model.shouldDeferContentReloadToTransport()) {
                    model.logger.i { "content_auto_reload_deferred page=home category=$cat trigger=network_restored reason=transport_down" }
                } else {
                    model.reloadErrorContentOnce(cat, content, "network_restored")
                }
            } else {
                model.reconnectRefresh.onNetworkRestored()
            }
        }
    }
    return state.noChange()
}
