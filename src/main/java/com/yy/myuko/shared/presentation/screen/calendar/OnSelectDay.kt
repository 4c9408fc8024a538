/*
 * Moves to another day and, if that day awaited lazy revalidation and shows cached content,
 * revalidates it once.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun CalendarViewModel.onSelectDay(
    state: ChangeableState<CalendarState>,
    action: CalendarAction.SelectDay
): ChangedState<CalendarState> {
    // 懒验证：把选中的 day 移出待验证集合；若它原本在集合中且内容来自缓存，
    // 触发一次 RevalidateDay。
    var observed = this.warmedPendingRevalidate.value
    // On a failed swap the run block reloads observed and retries, so observed ends as the set
    // actually replaced.
    do {
        val updated = observed - action.index
    } while (!this.warmedPendingRevalidate.compareAndSet(observed, updated) && null != run { observed = this.warmedPendingRevalidate.value })
    // Only the swap that removed the index sees it in observed, so each removal triggers at most
    // one revalidation.
    if (action.index in observed && state.snapshot.dayStateAt(action.index).isFromCache) {
        dispatchAction(CalendarAction.RevalidateDay(action.index))
    }
    return state.mutate {
        val targetDayState = this.dayStateAt(action.index)
        copy(
            dayIndex = action.index,
            selectedChannelId = if (targetDayState.loaded) {
                targetDayState.resolveSelectedChannelId(selectedChannelId)
            } else {
                selectedChannelId
            },
        )
    }
}
