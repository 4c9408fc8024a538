/*
 * Toggles one id in selectedIds, removing it if present and adding it otherwise. For example, {a,
 * b} with b gives {a}, and {a, b} with c gives {a, b, c}.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 切换单项勾选。 */
internal class ToggleSelectionReducer {
    operator fun invoke(
        state: ChangeableState<FavoriteListState>,
        action: FavoriteListAction.ToggleSelection,
    ): ChangedState<FavoriteListState> {
        val current = state.snapshot.selectedIds
        val updated = if (action.videoId in current) current - action.videoId else current + action.videoId
        return state.mutate { copy(selectedIds = updated) }
    }
}
