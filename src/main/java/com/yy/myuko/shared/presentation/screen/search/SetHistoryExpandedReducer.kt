/*
 * Sets the history expanded flag from action.expanded by calling updateCommon with only
 * isHistoryExpanded. The state is mutated even when the value is already the same.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 切换搜索历史展开状态。
 *
 * 纯局部状态，只需 mutate isHistoryExpanded 字段。
 *
 * 纯状态投影：依赖搜索 ViewModel 提供的公共状态更新能力。
 */
internal class SetHistoryExpandedReducer(
    private val model: SearchViewModel
) {
    suspend operator fun invoke(
        state: ChangeableState<SearchUiState>,
        action: SearchAction.SetHistoryExpanded
    ): ChangedState<SearchUiState> = state.mutate {
        with(model) {
            // this@mutate names the state being mutated, because inside with(model) the closer
            // receiver is the view model.
            this@mutate.updateCommon(
                isHistoryExpanded = action.expanded
            )
        }
    }
}
