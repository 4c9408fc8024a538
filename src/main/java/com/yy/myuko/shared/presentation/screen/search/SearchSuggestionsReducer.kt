/*
 * Copies a received list of strings into searchHistory by calling updateCommon with only that
 * argument. It mutates on every call, even when the list is unchanged.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 用收到的列表更新 searchHistory。
 *
 * 纯局部状态，只需 mutate searchHistory 字段。
 *
 * 纯状态投影：依赖搜索 ViewModel 提供的公共状态更新能力。
 */
internal class SearchSuggestionsReducer(
    private val model: SearchViewModel
) {
    suspend operator fun invoke(
        state: ChangeableState<SearchUiState>,
        list: List<String>
    ): ChangedState<SearchUiState> = state.mutate {
        with(model) {
            it.updateCommon(
                searchHistory = list
            )
        }
    }
}
