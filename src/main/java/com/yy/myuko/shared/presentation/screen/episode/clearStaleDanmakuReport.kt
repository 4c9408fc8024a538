/*
 * Reacts to a change of the playing episode or line while a danmaku report is open. It emits an
 * effect to clear the pin, logs, then returns a state mutation.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * Clears the pinned danmaku of the report's playback anchor, logs, then dismisses the report panel
 * when it should auto-dismiss.
 */
internal suspend fun EpisodeViewModel.clearStaleDanmakuReport(
    state: ChangeableState<EpisodeState.Active>
): ChangedState<EpisodeState> {
    // No effect is posed when the report has no playback anchor or the anchor has no selection.
    state.snapshot.danmakuReport.playbackAnchor?.selection?.let { selection ->
        poseEffect(
            EpisodeEffect.ClearPinnedDanmaku(
                selection.episodeName,
                selection.episodeNum,
            )
        )
    }

    logger.i {
        "播放的集 / 线路已变化,收起弹幕举报面板 danmakuId=${state.snapshot.danmakuReport.danmakuId}"
    }

    return state.mutate {
        if (shouldAutoDismissDanmakuReport()) {
            copy(
                danmakuReport = danmakuReport.dismiss(),
            )
        } else {
            // Returning the receiver unchanged keeps the report panel open when auto-dismiss is
            // off.
            this
        }
    }
}

/** An open report closes by itself once another episode or line plays than the one it was opened on, unless it is being submitted. */
fun EpisodeState.Active.shouldAutoDismissDanmakuReport(): Boolean =
    danmakuReport.isVisible && !danmakuReport.isSubmitting && danmakuReport.playbackAnchor?.selection != selection
