/*
 * Marks a calendar day as loading more, which lets later steps fetch its next items. The request
 * is accepted only when no day is already loading more and that day's canLoadMore check passes.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class CalendarLoadMoreReducer {
    suspend operator fun invoke(
        state: ChangeableState<CalendarState>,
        action: CalendarAction.LoadMore,
    ): ChangedState<CalendarState> {
        val currentDayState = state.snapshot.dayStateAt(action.index)
        // The day counts as refreshing only when pull-to-refresh is on and the requested index is
        // the selected dayIndex.
        val dayIsRefreshing = state.snapshot.isPullToRefresh && action.index == state.snapshot.dayIndex
        // Only one load-more may run at a time across all days.
        if (state.snapshot.dayStates.values.any { it.isLoadingMore }) return state.noChange()
        return if (currentDayState.canLoadMore(isRefreshing = dayIsRefreshing)) {
            state.mutate { applyLoadMore(action, it) }
        } else {
            state.noChange()
        }
    }
}

private fun applyLoadMore(action: CalendarAction.LoadMore, state: CalendarState): CalendarState =
    state.copy(
        dayStates = state.dayStates +
            (action.index to (state.dayStates[action.index] ?: CalendarDayState()).copy(isLoadingMore = true)),
    )
