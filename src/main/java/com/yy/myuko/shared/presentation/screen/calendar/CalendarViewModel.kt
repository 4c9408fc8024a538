package com.yy.myuko.shared.presentation.screen.calendar

import com.yy.myuko.shared.presentation.common.mergeStableById

/**
 * Stale only when content was loaded and the later refresh failed.
 */
internal fun isStaleContent(state: CalendarDayState): Boolean = state.loaded && state.refreshFailed

fun List<CalendarScheduleGroupUiModel>.mergeStable(
  next: List<CalendarScheduleGroupUiModel>,
): List<CalendarScheduleGroupUiModel> =
  mergeStableById(
    this,
    next,
    { it.timeLabel },
    { currentGroup, freshGroup ->
      val filmsMerged = mergeStableById(currentGroup.films, freshGroup.films, { it.id })
      // When the merged films list is the fresh list itself, the fresh group is returned as is, so
      // no new copy is made.
      if (filmsMerged === freshGroup.films) {
        freshGroup
      } else {
        freshGroup.copy(films = filmsMerged)
      }
    },
  )
