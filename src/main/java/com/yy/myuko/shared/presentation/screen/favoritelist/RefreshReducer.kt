/*
 * Handles the manual Refresh action by setting isPullToRefresh and keeping all other fields. It
 * does nothing when the state is logged out.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 手动刷新：已登出时忽略，否则进入下拉刷新态。
 */
internal class RefreshReducer {
    operator fun invoke(
        state: ChangeableState<FavoriteListState>,
        action: FavoriteListAction.Refresh,
    ): ChangedState<FavoriteListState> {
        if (state.snapshot.isLoggedOut) return state.noChange()
        return state.mutate {
            copy(
                isPullToRefresh = true,
            )
        }
    }
}
