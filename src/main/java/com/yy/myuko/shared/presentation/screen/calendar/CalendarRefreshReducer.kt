/*
 * Turns on pull-to-refresh in the calendar state. The request is ignored while the current day is
 * loading more, and unlike the stale-bar refresh it leaves staleBarRetryPending as it is.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class CalendarRefreshReducer {
    suspend operator fun invoke(
        state: ChangeableState<CalendarState>,
        action: CalendarAction.Refresh,
    ): ChangedState<CalendarState> {
        if (state.snapshot.currentDayState().isLoadingMore) return state.noChange()
        return state.mutate { setRefreshing(it) }
    }
}

private fun setRefreshing(state: CalendarState): CalendarState =
    state.copy(
        isPullToRefresh = true,
    )
