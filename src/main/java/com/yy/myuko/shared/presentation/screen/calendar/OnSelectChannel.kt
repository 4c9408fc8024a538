/*
 * Switches the selected channel only when the requested channel is among the current day's visible
 * tabs.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun onSelectChannel(
    state: ChangeableState<CalendarState>,
    action: CalendarAction.SelectChannel
): ChangedState<CalendarState> {
    val targetDay = state.snapshot.currentDayState()
    val targetChannelVisible = targetDay.visibleChannelTabs().any { it.id == action.channelId }
    return if (targetChannelVisible) {
        state.mutate {
            copy(
                selectedChannelId = action.channelId
            )
        }
    } else {
        // An unknown or hidden channel ID leaves the selection as it was.
        state.noChange()
    }
}
