/*
 * Waits until a software-decode switch tip may appear and, if it should, until the switch cover is
 * off. It then logs a ready or skip line and returns the tip key, the switch and the show flag.
 * All waits read the session player's first-frame feature and state.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.feature.videoplayer.player.SoftwareDecodeSwitch
import com.yy.myuko.feature.videoplayer.player.SoftwareDecodeSwitchAware

/** 等待提示时机与切换遮罩关闭，返回 [tipKey] + [sds] + 是否应展示提示。 */
internal suspend fun collectSoftwareDecodeSwitchTip(
    sds: SoftwareDecodeSwitch,
    session: ActivePlayerSession,
    aware: SoftwareDecodeSwitchAware,
    tipKey: String,
): Triple<String, SoftwareDecodeSwitch, Boolean> {
    val frame = session.player.features[PlaybackFirstFrame]
    // Set by onResumeAt during the wait and read only by the ready log; it stays 0 if the wait
    // never reports a position.
    var resumeAt = 0L
    val waitOutcome =
        awaitSoftwareDecodeTipMoment(
            rendered = frame?.rendered,
            playbackState = session.player.playbackState,
            surfaceAttached = frame?.surfaceAttached,
            onResumeAt = { position -> resumeAt = position },
            positionMs = session.player.currentPositionMillis,
        )
    val show = waitOutcome.show
    // A skipped tip never waits on the cover, and NONE is kept without being logged.
    val coverOutcome =
        if (show) {
            awaitSoftwareDecodeTipCoverOff(frame?.switchCoverShowing)
        } else {
            SoftwareDecodeTipCoverWait.NONE
        }
    if (show) {
        EpisodeViewModel.playbackLogger.i {
            "event=soft_decode_switch_tip_ready tag=${session.episodeTag} source=${sds.source} " +
                "wait=${waitOutcome.logName} cover=${coverOutcome.logName} " +
                "resumeAt=$resumeAt pos=${session.player.currentPositionMillis.value}"
        }
    } else {
        EpisodeViewModel.playbackLogger.i {
            "event=soft_decode_switch_tip_skip tag=${session.episodeTag} source=${sds.source} " +
                "reason=${waitOutcome.logName}"
        }
    }
    // The switch is consumed only for sessions with a non-empty episode tag, whether or not the
    // tip is shown.
    if (session.episodeTag.isNotEmpty()) {
        aware.consumeSoftwareDecodeSwitch(sds)
    }
    return Triple(tipKey, sds, show)
}
