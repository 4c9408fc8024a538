/*
 * Replaces selectedIds in one step based on the isAllSelected flag: it is either emptied or filled
 * with every loaded item id.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 全选 / 取消全选：
 * - 已全选 → 置空
 * - 否则 → 置为当前列表所有 id
 */
internal class ToggleSelectAllReducer {
    operator fun invoke(
        state: ChangeableState<FavoriteListState>,
        action: FavoriteListAction.ToggleSelectAll,
    ): ChangedState<FavoriteListState> {
        // For example, items a, b and c with only b selected become {a, b, c} when isAllSelected
        // is false.
        val target: Set<String> = if (state.snapshot.isAllSelected) emptySet()
        else state.snapshot.items.map { item -> item.id }.toSet()
        return state.mutate { copy(selectedIds = target) }
    }
}
