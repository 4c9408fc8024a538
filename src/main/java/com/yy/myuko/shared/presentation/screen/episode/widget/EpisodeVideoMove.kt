/*
 * Moves the transition to a non-null target while the placement is flagged as moving, and logs
 * diagnostics around the move only when the target's presentation differs from the transition's
 * current one.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import com.yy.myuko.feature.videoplayer.diag.SurfaceDiag

internal suspend inline fun episodeVideoMove(
    transition: EpisodeVideoTransition,
    placement: EpisodeVideoPlacement,
    target: EpisodeVideoTarget?,
) {
    if (target == null) return

    val presentationChanged = target.presentation != transition.presentation
    if (presentationChanged) {
        SurfaceDiag.log(
            "placement_move_begin",
            null,
            placement.player,
            "to=${target.presentation.diagLabel()}",
        )
    }
    placement.isMoving = true
    try {
        transition.moveTo(target)
    } finally {
        // Runs in finally so the flag is cleared even when moveTo throws or the coroutine is
        // cancelled; in that case the end log below is skipped.
        placement.isMoving = false
    }
    if (presentationChanged) {
        SurfaceDiag.log(
            "placement_move_end",
            null,
            placement.player,
            "to=${target.presentation.diagLabel()}",
        )
    }
}
