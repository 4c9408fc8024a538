/*
 * Adds a newly loaded danmaku segment to the shown list. It drops items from blocked authors and
 * merges the rest with the current list, removing duplicate ids. It then keeps only segments near
 * the loaded one and caps the total count, which can also drop segments. The merge, window and cap
 * steps are done by DanmakuSegmentPlan. The resulting items and loaded-segment set replace both
 * fields together, so the list and the set stay consistent.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuSegmentPlan

// Segments loaded for another episode or account session are ignored.
internal suspend fun DanmakuStateMachine.onAppendDanmakuSegment(
    state: ChangeableState<DanmakuState>,
    action: DanmakuAction.AppendDanmakuSegment,
): ChangedState<DanmakuState> {
    if (action.episodeTag == state.snapshot.currentEpisodeTag &&
        action.accountSession == state.snapshot.accountSession
    ) {
        return state.mutate { appendDanmakuSegment(action, this) }
    }
    return state.noChange()
}

private fun DanmakuStateMachine.appendDanmakuSegment(
    action: DanmakuAction.AppendDanmakuSegment,
    state: DanmakuState,
): DanmakuState {
    // The new index is marked as loaded before windowing, so retainNearSegments treats it as
    // present.
    val loadedSegments = state.loadedSegments + action.segmentIndex
    // Blocked authors are removed before the merge, so their items never enter the list.
    val filtered = action.danmaku.filterNot { it.authorId in blockedAuthorIds() }
    // Deduplication uses the danmaku id, so a segment that is reloaded or overlaps adds no copies.
    val merged = DanmakuSegmentPlan.mergeDedupById(
        state.danmakuList,
        filtered,
    ) { it.id }
    // The window is centred on the segment just loaded, and entries are placed in time by timeMs.
    val windowed = DanmakuSegmentPlan.retainNearSegments(
        merged,
        loadedSegments,
        action.segmentIndex,
    ) { it.timeMs }
    // The playhead segment is passed with the loaded index so the cap can decide which segments to
    // keep.
    val capped = DanmakuSegmentPlan.capRetainedItems(
        windowed,
        action.segmentIndex,
        action.playheadSegment,
    ) { it.timeMs }
    // A warning is logged when segments were dropped, or when only protected segments remain and
    // the list is still over the limit.
    if (capped.droppedSegments.isNotEmpty() || capped.overCapProtectedOnly) {
        segmentCapLog.w {
            "danmakuSegment: cap seg=${action.segmentIndex} playhead=${action.playheadSegment} " +
                "dropped=${capped.droppedSegments} kept=${capped.retained.items.size} " +
                "max=200000${
                    if (capped.overCapProtectedOnly) "（只剩受保护段仍超上限，不截断）" else ""
                }"
        }
    }
    // Both the loaded set and the items come from the capped result, so segments dropped by the
    // cap are no longer counted as loaded.
    val updated = capped.retained
    return state.copy(
        danmakuList = updated.items,
        loadedSegments = updated.loaded,
    )
}
