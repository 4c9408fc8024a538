/*
 * Starts a refresh from the stale bar by setting isPullToRefresh and staleBarRetryPending
 * together. The request is ignored while the current day is loading more.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class CalendarRefreshFromStaleBarReducer {
    suspend operator fun invoke(
        state: ChangeableState<CalendarState>,
        action: CalendarAction.RefreshFromStaleBar,
    ): ChangedState<CalendarState> {
        // The check looks only at the current day's isLoadingMore.
        if (state.snapshot.currentDayState().isLoadingMore) return state.noChange()
        return state.mutate { setRefreshingFromStaleBar(it) }
    }
}

private fun setRefreshingFromStaleBar(state: CalendarState): CalendarState =
    state.copy(
        isPullToRefresh = true,
        staleBarRetryPending = true,
    )
