/*
 * Handles Retry like Load: unless logged out, it raises the loading flag and drops the previous
 * error so the list can be fetched again.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

// MVI Reducer：每个 Action 分支一个顶层 val。
internal val RetryReducer: suspend ChangeableState<FavoriteListState>.(FavoriteListAction.Retry) -> ChangedState<FavoriteListState> = {
    val s = snapshot
    if (s.isLoggedOut) {
        noChange()
    } else {
        mutate { copy(isLoading = true, error = null) }
    }
}
