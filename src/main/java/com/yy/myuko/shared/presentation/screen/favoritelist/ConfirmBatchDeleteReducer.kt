package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

// MVI Reducer：每个 Action 分支一个顶层 val。
internal val ConfirmBatchDeleteReducer: suspend ChangeableState<FavoriteListState>.(FavoriteListAction.ConfirmBatchDelete) -> ChangedState<FavoriteListState> = {
    val s = snapshot
    if (!s.hasSelection) noChange() else mutate { copy(showBatchDeleteConfirm = true) }
}
