package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.data.popup.PopupCandidate
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel

/**
 * 自定义弹窗是否占用公告位：被屏蔽时不占用；公告未激活时占用；
 * 公告激活时仅当候选要求排在公告前且公告未被关闭才占用。
 */
internal fun customPopupWinsNoticeSlot(
    candidate: PopupCandidate?,
    noticeActive: Boolean,
    customPopupBlocked: Boolean,
    noticeDismissed: Boolean = false,
): Boolean = candidate != null &&
    !customPopupBlocked &&
    (!noticeActive || (candidate.beforeNotice && !noticeDismissed))

/**
 * 静默刷新分类：按 id 跟住当前选中分类的 pager index（新列表中找不到则回到 0），
 * 分类列表按 id 合并；各分类内容状态按 id 平移，新分类为 Idle，被删分类的内容一并丢弃。
 */
internal fun HomeState.withRefreshedCategories(fresh: List<CategoryUiModel>): HomeState {
    // Only an already loaded list is refreshed. Any other load state is returned unchanged.
    val loaded = categoriesLoadState as? CategoriesLoadState.Loaded ?: return this
    // An empty fresh list is ignored, so a blank response never wipes the categories or their
    // contents.
    if (fresh.isEmpty()) return this
    val currentId = loaded.categories.getOrNull(categoryIndex)?.id
    // The index is looked up in fresh, not in the merged list. For example, if the selected id
    // moved from position 2 to 0, the index becomes 0.
    val newIndex = fresh.indexOfFirst { it.id == currentId }.let { if (it >= 0) it else 0 }
    val merged = mergeById(loaded.categories, fresh, CategoryUiModel::id)
    return copy(
        categoriesLoadState = CategoriesLoadState.Loaded(merged, isRefreshing = false),
        categoryIndex = newIndex,
        categoryContents = fresh.associate { it.id to (categoryContents[it.id] ?: CategoryContentState.Idle) },
    )
}
