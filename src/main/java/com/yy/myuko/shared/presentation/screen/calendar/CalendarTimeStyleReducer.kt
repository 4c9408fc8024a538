/*
 * Sets the calendar's timeStyle from the action. An action equal to the current style returns
 * noChange, so the state is left as it is.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class CalendarTimeStyleReducer {
    suspend operator fun invoke(
        state: ChangeableState<CalendarState>,
        action: CalendarTimeStyle,
    ): ChangedState<CalendarState> {
        if (action == state.snapshot.timeStyle) return state.noChange()
        return state.mutate { applyTimeStyle(action, it) }
    }
}

private fun applyTimeStyle(
    action: CalendarTimeStyle,
    state: CalendarState,
): CalendarState =
    state.copy(timeStyle = action)
