/*
 * Records screen visibility and replays a revalidation deferred while hidden once the screen
 * becomes active.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun CalendarViewModel.onScreenActiveChanged(
    state: ChangeableState<CalendarState>,
    action: CalendarAction.ChangeScreenActive
): ChangedState<CalendarState> {
    // If the content is no longer stale, the deferred flag is dropped without a refresh.
    val shouldRevalidate = action.active &&
        state.snapshot.revalidateWhenActive &&
        isStaleContent(state.snapshot.currentDayState())
    if (shouldRevalidate) {
        traceReconnect("reconnect_refresh page=calendar trigger=visible day=${state.snapshot.dayIndex}")
        dispatchAction(CalendarAction.RevalidateDay(state.snapshot.dayIndex))
    }
    return state.mutate {
        // Activation always clears the flag; going inactive keeps any pending one.
        copy(
            isScreenActive = action.active,
            revalidateWhenActive = if (action.active) false else revalidateWhenActive
        )
    }
}
