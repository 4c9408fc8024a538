/*
 * Turns newly received category content into HomeState. A null id leaves state untouched.
 * Otherwise it logs the first Loaded render once. When the content differs from the snapshot
 * entry, it marks first-screen content, prewarms images and may notify a stale refresh. Inside
 * mutate, the content passes through listSettleGate, and the settled result is stored only if it
 * differs from the current map entry.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 当前分类内容发生变化时，收敛首屏打点、内容落缓存和列表稳定窗口逻辑。
 *
 * 该函数不负责拉内容，只负责在收到 childCategoryId/CategoryContentState 后推进状态机。
 */
internal suspend fun HomeViewModel.reduceCategoryContent(
    childCategoryId: String?,
    state: ChangeableState<HomeState>,
    content: CategoryContentState,
): ChangedState<HomeState> {
    // With no child category id there is no map key, so state stays the same and no side effects
    // run.
    if (childCategoryId == null) return state.noChange()

    // 冷启动首屏打点：当前分类内容首次渲染为 Loaded 时打印一次。
    if (!firstContentRenderLogged && content is CategoryContentState.Content.Loaded) {
        firstContentRenderLogged = true
        logger.d { "首屏打点｜第一屏真实内容渲染完成(当前分类内容 Loaded) +${firstScreenElapsedMs()}ms" }
    }
    val cachedContent = state.snapshot.categoryContents[childCategoryId]
    // This check uses structural equality, so a repeat delivery of equal content skips marking,
    // prewarm and stale notification.
    if (cachedContent != content) {
        // 内容变化时标记首屏内容并预热图片。
        markFirstScreenContent(childCategoryId, content)
        prewarmFirstScreenImagesOnCacheHit(childCategoryId, content)
        // 重连刷新失败（Loaded + refreshFailed）：之前未标记失败时才通知一次 onStaleMarked。
        if (content is CategoryContentState.Content.Loaded && content.refreshFailed) {
            val prevLoaded = cachedContent as? CategoryContentState.Content.Loaded
            // The notification fires only on the transition. For example, a cached
            // Loaded(refreshFailed=false) followed by Loaded(refreshFailed=true) notifies once,
            // and a second failed Loaded does not notify again.
            if (prevLoaded == null || !prevLoaded.refreshFailed) {
                reconnectRefresh.onStaleMarked()
            }
        }
    }
    return state.mutate {
        val prevContent = categoryContents[childCategoryId]
        // This is read before resolve so that, when resolve returns the incoming object itself,
        // the log can tell whether an earlier pending item existed.
        val hadPending = listSettleGate.hasPending(childCategoryId)
        // 经 listSettleGate 结算；结果与传入内容不是同一对象即视为延后。
        val settledContent = listSettleGate.resolve(childCategoryId, prevContent, content)
        if (settledContent !== content) logger.i { "home_refresh_deferred category=$childCategoryId" }
        else if (hadPending) logger.i { "home_refresh_deferred_drop category=$childCategoryId" }

        // When the settled content equals the stored entry, returning this avoids building a new
        // state copy.
        if (prevContent == settledContent) {
            this
        } else {
            copy(
                categoryContents = categoryContents + (childCategoryId to settledContent)
            )
        }
    }
}
