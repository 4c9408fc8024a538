/*
 * Handles taps on the home category tabs. A tap on another tab animates the pager to it. A second
 * tap on the selected category goes to reselectCategory, which scrolls that category's list to the
 * top or asks for a refresh. The list state is fetched from SaverStateManager under
 * homeContentListId, so scrolling happens only if the list was saved under that id.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import com.yy.myuko.core.ui.foundation.state.SaverStateManager
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import kotlinx.coroutines.flow.Flow

/** [HomeContent] 按分类保存列表滚动状态时用的 id。 */
private fun homeContentListId(categoryId: String): String = "HomeContent-$categoryId"

/**
 * 再次点了当前分类：列表不在顶部时滚回顶部；已在顶部且 [refreshAtTop] 时刷新该分类。
 */
private suspend fun reselectCategory(
    category: CategoryUiModel,
    refreshAtTop: Boolean,
    stateManager: SaverStateManager,
    onAction: (HomeAction) -> Unit,
) {
    val listState = stateManager.get<LazyListState>(homeContentListId(category.id))
    // A missing list state counts as being at the top, so it falls through to the refresh branch.
    if (listState != null && (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0)) {
        listState.animateScrollToItem(0)
    } else if (refreshAtTop) {
        onAction(HomeAction.Content.Refresh(category.id, true))
    }
}

/**
 * 点了头部的分类 Tab：点的是当前分类则按再次点击处理，否则翻到该页（选中由翻页落定上报）。
 */
internal suspend fun onHeaderTabClickedEffect(
    index: Int,
    homeState: HomeScaffoldState,
    pagerState: PagerState,
    stateManager: SaverStateManager,
    onAction: (HomeAction) -> Unit,
    categorySelectedIndexState: State<Int>,
    categoriesState: State<List<CategoryUiModel>>,
) {
    val category = categoriesState.value.getOrNull(index) ?: return
    // Both the reported selection and the pager's current page must match the tapped index; if
    // either differs, the tap is handled as a page change.
    if (index == categorySelectedIndexState.value && index == pagerState.currentPage) {
        val loaded = homeState.categoryContents[category.id] is CategoryContentState.Content
        reselectCategory(category, loaded, stateManager, onAction)
    } else {
        pagerState.animateScrollToPage(index)
    }
}

/**
 * 收集首页 tab 的重复点击：每次按再次点击当前分类处理。
 */
internal suspend fun homeTabReselectEffect(
    interaction: Flow<Unit>,
    onAction: (HomeAction) -> Unit,
    stateManager: SaverStateManager,
    categoriesState: State<List<CategoryUiModel>>,
    categorySelectedIndexState: State<Int>,
) {
    interaction.collect {
        // An out-of-range selected index skips only this tap; the collection keeps running.
        val category = categoriesState.value.getOrNull(categorySelectedIndexState.value) ?: return@collect
        // The content state is not known here; an at-top list is refreshed.
        reselectCategory(category, true, stateManager, onAction)
    }
}
