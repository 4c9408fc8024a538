/*
 * Flips isEditing on each ToggleEditMode action and empties selectedIds in both directions, so an
 * edit session never starts with leftover selections.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 编辑态切换：进入编辑态清空 selectedIds，离开编辑态同样清空。 */
internal class ToggleEditModeReducer {
    operator fun invoke(
        state: ChangeableState<FavoriteListState>,
        action: FavoriteListAction.ToggleEditMode,
    ): ChangedState<FavoriteListState> = state.mutate {
        copy(
            isEditing = !isEditing,
            selectedIds = emptySet(),
        )
    }
}
