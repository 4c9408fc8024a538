/*
 * Holds back refreshed category content while that category's list is unsettled, keeping the old
 * content on screen. It returns the held replacement when the list settles. State is two plain,
 * unsynchronized collections keyed by category id, which is why it is confined to one dispatcher.
 */
package com.yy.myuko.shared.presentation.screen.main.home

/**
 * 列表稳定窗口：某分类的列表还没稳定（滚动中）时，刷新回来的内容先不换上，记为延后；
 * 列表稳定后由 [changeSettled] 交回延后的内容，再由 [HomeViewModel.withDeferredContents] 换上。
 * 只在状态机的调度器上使用。
 */
class HomeListSettleGate {
    /** 一次延后的替换：[shown] 为延后时屏上的内容，[target] 为要换上的内容。 */
    class Deferred(
        val shown: CategoryContentState,
        val target: CategoryContentState,
    )

    private val unsettled = mutableSetOf<String>()
    private val pending = mutableMapOf<String, Deferred>()

    fun hasPending(categoryId: String): Boolean = categoryId in pending

    /**
     * 列表未稳定、屏上已有内容且新到的是刷新结果时延后：返回屏上的内容并记下目标；
     * 否则返回 [incoming]，之前延后的目标作废。
     */
    fun resolve(
        categoryId: String,
        shown: CategoryContentState?,
        incoming: CategoryContentState,
    ): CategoryContentState {
        // Only a Loaded result replacing Loaded or Refreshing content is held. Any other
        // combination of shown and incoming states passes straight through.
        val deferrable = categoryId in unsettled &&
            (shown is CategoryContentState.Content.Loaded || shown is CategoryContentState.Content.Refreshing) &&
            incoming is CategoryContentState.Content.Loaded
        // Null shown is already ruled out by the type checks. This check only smart-casts shown to
        // non-null.
        if (!deferrable || shown == null) {
            pending.remove(categoryId)
            return incoming
        }
        // A later deferral for the same category overwrites the earlier target, so only the newest
        // result is handed back.
        pending[categoryId] = Deferred(shown = shown, target = incoming)
        return shown
    }

    /** 记下列表是否稳定；转为稳定时交回该分类延后的替换。 */
    fun changeSettled(categoryId: String, settled: Boolean): Map<String, Deferred> {
        if (!settled) {
            unsettled += categoryId
            return emptyMap()
        }
        unsettled -= categoryId
        // Settling with nothing pending still clears the unsettled mark above.
        val deferred = pending.remove(categoryId) ?: return emptyMap()
        return mapOf(categoryId to deferred)
    }
}
