/*
 * Handles the Load action by raising the loading flag and clearing any earlier error.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

// MVI Reducer：每个 Action 分支一个顶层 val。
internal val LoadActionReducer: suspend ChangeableState<FavoriteListState>.(FavoriteListAction.Load) -> ChangedState<FavoriteListState> = {
        val s = snapshot
        if (s.isLoggedOut) {
            // While logged out, Load is ignored and state stays exactly as it was.
            noChange()
        } else {
            mutate { copy(isLoading = true, error = null) }
        }
    }
