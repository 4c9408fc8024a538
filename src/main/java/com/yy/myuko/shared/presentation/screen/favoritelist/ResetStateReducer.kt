package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

// MVI Reducer：重置为初始状态。
internal val ResetStateReducer: suspend ChangeableState<FavoriteListState>.() -> ChangedState<FavoriteListState> = {
    mutate { FavoriteListState() }
}
