/*
 * Always resets the screen to a fresh Search, whatever state is current. The keyword becomes
 * empty, searchTextVersion rises by one, the list argument is empty and the three trailing
 * arguments are null.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 返回搜索页。
 *
 * 用快照投影出新的 Search：清空搜索词、递增 searchTextVersion，
 * 列表置空，其余可选字段置 null。
 */
internal class BackToSearchReducer(
    private val model: SearchViewModel
) {
    suspend operator fun invoke(
        state: ChangeableState<SearchUiState>,
        action: SearchAction.BackToSearch
    ): ChangedState<SearchUiState> {
        val snapshot = state.snapshot
        return state.override {
            // toSearch is reached through with(model), so it is an extension provided by
            // SearchViewModel.
            with(model) {
                snapshot.toSearch(
                    "",
                    snapshot.searchTextVersion + 1,
                    emptyList(),
                    null,
                    null,
                    null
                )
            }
        }
    }
}
