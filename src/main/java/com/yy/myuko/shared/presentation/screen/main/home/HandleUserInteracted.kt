/*
 * Sets hasUserInteracted once; later interactions return noChange and leave state untouched.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 用户首次交互时记下 hasUserInteracted。
 */
internal suspend fun handleUserInteracted(
    state: ChangeableState<HomeState>,
    action: HomeAction.UserInteracted,
): ChangedState<HomeState> {
    // The flag is already true, so a copy would change nothing.
    if (state.snapshot.hasUserInteracted) return state.noChange()
    return state.mutate { copy(hasUserInteracted = true) }
}
