/*
 * Reacts to the network coming back by revalidating the current day if its content is stale,
 * either at once or deferred until the screen is active.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun CalendarViewModel.onNetworkRestored(
    state: ChangeableState<CalendarState>,
    networkRestored: Unit
): ChangedState<CalendarState> {
    val dayState = state.snapshot.dayStateAt(state.snapshot.dayIndex)
    if (!isStaleContent(dayState)) {
        return state.noChange()
    }
    if (state.snapshot.isScreenActive) {
        traceReconnect("reconnect_refresh page=calendar trigger=network_restored day=${state.snapshot.dayIndex}")
        // State stays unchanged here; the refresh runs through the dispatched RevalidateDay
        // action.
        dispatchAction(CalendarAction.RevalidateDay(state.snapshot.dayIndex))
        return state.noChange()
    }
    traceReconnect("reconnect_refresh page=calendar trigger=network_restored result=pending reason=invisible")
    // 页面不可见时记下待验证，等页面重新可见时再触发
    return state.mutate {
        // onScreenActiveChanged reads and clears this flag when the screen becomes active.
        copy(revalidateWhenActive = true)
    }
}
