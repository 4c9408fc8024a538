/*
 * Enters editing by overriding the state with toSearch from the snapshot. Only
 * pendingSearchKeyword is given, set to null, and toSearch's defaults supply everything else. This
 * reducer never returns noChange.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 进入编辑。
 *
 * 纯状态投影：用 toSearch 从快照投影出新 Search。
 */
internal class EditSearchReducer(
    private val model: SearchViewModel
) {
    suspend operator fun invoke(
        state: ChangeableState<SearchUiState>,
        action: SearchAction.EditSearch
    ): ChangedState<SearchUiState> {
        val snapshot = state.snapshot
        return state.override {
            with(model) {
                snapshot.toSearch(pendingSearchKeyword = null)
            }
        }
    }
}
