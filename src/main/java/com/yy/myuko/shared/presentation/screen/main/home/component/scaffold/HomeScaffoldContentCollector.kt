/*
 * Scrolls the selected category's list back to the top each time a Unit is emitted. At emit time
 * it reads the current category list and index from Compose state and reports a user interaction.
 * It then looks up that category's LazyListState in the saver state manager under "HomeContent-"
 * plus its id and animates the list to the top.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.yy.myuko.core.ui.foundation.extension.animateScrollToItemSmoothly
import com.yy.myuko.core.ui.foundation.state.SaverStateManager
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将当前选中分类的列表滚动回顶部
 */
private class HomeScaffoldContentCollector(
    private val onEvent: (HomeAction) -> Unit,
    private val saverStateManager: SaverStateManager,
    private val categories: State<@JvmSuppressWildcards List<CategoryUiModel>>,
    private val categoryIndex: State<Int>
) : FlowCollector<Unit> {
    /**
     * An out-of-range index or a category without an id drops the signal, and no interaction is
     * reported.
     */
    override suspend fun emit(value: Unit) {
        val channel = categories.value
            .getOrNull(categoryIndex.value)
            ?.takeIf { it.id != null } ?: return
        onEvent(HomeAction.UserInteracted)
        //根据当前的id取出对应的列表并滚动到顶部
        saverStateManager.get<LazyListState>("HomeContent-${channel.id}")
            ?.animateScrollToItemSmoothly()

    }
}
