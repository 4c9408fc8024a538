/*
 * Runs when the screen re-enters Playing, in two stages that share pendingCastPlaybackReturn and
 * the offscreen reclaim state. First, offscreenEarlyCastReturn picks whether to take the cast
 * return now, stop and leave it to the Active entry, or do nothing. Then
 * decideCastLocalPlaybackResume, fed with whatever return is pending, picks the resume path. That
 * path either resumes the local player, keeps it paused, or applies the cast handoff position.
 * Every path that continues past the first stage clears the pending return, except the
 * SelectEpisode path.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State

/**
 * 再次进入 Playing 时的两段式接管：
 * 先按离屏回收与投屏 return 决定提前取走 return、推迟到 Active 入口或不处理；
 * 再按本地续播决策恢复播放、保持暂停或应用投屏交接进度。
 */
internal suspend fun EpisodeViewModel.offscreenResumeEffect(
    state: State<EpisodeState.Active>,
    playing: PlaybackState.Playing,
    playingTag: String,
) {
    val castHandoff = state.snapshot as? EpisodeState.Active
    // True while an offscreen reclaim is recorded, meaning the player was reclaimed offscreen and
    // now needs to be handed back.
    val claimReclaimedHandback = offscreenReclaim.current != null
    // The early decision is only computed when nothing is pending yet and a reclaim is current.
    // The return is peeked here and not consumed, so it stays available if the outcome is to
    // defer.
    val decisionEarly =
        if (
            pendingCastPlaybackReturn == null &&
                claimReclaimedHandback &&
                castHandoff != null
        ) {
            castPlaybackSession
                .peekPlaybackReturn(castHandoff.videoId)
                ?.let { decideCastLocalPlaybackResume(it, playing.selection) }
        } else {
            null
        }
    // Chooses among three outcomes using three inputs: whether a return is pending, whether a
    // reclaim is current, and the early decision.
    when (
        offscreenEarlyCastReturn(
            pendingCastPlaybackReturn != null,
            claimReclaimedHandback,
            decisionEarly,
        )
    ) {
        OffscreenEarlyCastReturn.TakeForResumeAt -> {
            // 提前取走投屏 return，按当前快照的 videoId 消费
            pendingCastPlaybackReturn = castHandoff?.videoId?.let(castPlaybackSession::consumePlaybackReturn)
            EpisodeViewModel.playbackLogger.i {
                "event=offscreen_resume_cast_return_early tag=$playingTag"
            }
        }
        // Returns before the second stage, so the pending return and the player are left as they
        // are for the Active entry.
        OffscreenEarlyCastReturn.DeferToScreenActiveEntry -> {
            EpisodeViewModel.playbackLogger.i {
                "event=offscreen_resume_cast_defer_select tag=$playingTag"
            }
            return
        }
        OffscreenEarlyCastReturn.None -> Unit
    }
    when (
        val decision =
            decideCastLocalPlaybackResume(
                pendingCastPlaybackReturn,
                playing.selection,
            )
    ) {
        CastLocalPlaybackResumeDecision.ResumeCurrent -> {
            // If a reopen was already in flight, its flag is consumed and the return is dropped
            // without touching the player.
            if (offscreenReclaim.consumeReopenInFlight(playingTag)) {
                pendingCastPlaybackReturn = null
                EpisodeViewModel.playbackLogger.i {
                    "event=offscreen_resume_skip_condition tag=$playingTag site=resumeCurrent"
                }
            } else {
                pendingCastPlaybackReturn = null
                val holdPlayer = _activePlayerSession.value
                val sleepHold = sleepTimerReturnHold.holds(holdPlayer.episodeTag)
                if (sleepHold) {
                    holdPlayer.player.pause()
                    EpisodeViewModel.playbackLogger.i {
                        "event=sleep_timer_hold_on_return tag=${holdPlayer.episodeTag}"
                    }
                }
                // 仍在投屏时不恢复本地播放
                val castHold = holdsLocalResumeWhileCasting(isCastingNow(), decision)
                if (castHold) {
                    holdPlayer.player.pause()
                    EpisodeViewModel.playbackLogger.i {
                        "event=cast_live_hold_on_return tag=${holdPlayer.episodeTag}"
                    }
                }
                // 任一暂停条件成立或页面不可见时，不再恢复本地播放器
                val wakeAligned =
                    if (playing.keepPausedOnEnter || sleepHold || castHold) true
                    else
                        holdPlayerIfHidden(
                            holdPlayer.episodeTag,
                            holdPlayer.player,
                            "resumeOnEnterPlaying",
                            "before resume",
                        )
                // Receives a null position and a keep-paused flag that is true if any of the three
                // pause reasons holds. When it returns true, it has taken over the resume, so the
                // reopen flag is consumed.
                val shouldResume =
                    resumeOffscreenReclaimed(playing, null, playing.keepPausedOnEnter || sleepHold || castHold)
                if (shouldResume) {
                    offscreenReclaim.consumeReopenInFlight(playingTag)
                } else if (!wakeAligned) {
                    resumeLoadedPlayer(holdPlayer.player)
                }
            }
        }
        is CastLocalPlaybackResumeDecision.ResumeAt -> {
            if (offscreenReclaim.consumeReopenInFlight(playingTag)) {
                EpisodeViewModel.playbackLogger.i {
                    "event=offscreen_resume_skip_condition tag=$playingTag site=castHandoff"
                }
            } else {
                // The handoff's play flag is inverted to form the keep-paused argument. For
                // example, play=false keeps the reclaimed player paused at positionMillis.
                if (resumeOffscreenReclaimed(playing, decision.positionMillis, !decision.play)) {
                    offscreenReclaim.consumeReopenInFlight(playingTag)
                } else {
                    applyCastHandoffToPlayer(decision, "resumeOnEnterCastHandoff")
                }
            }
            // The pending return is cleared on both branches, so a handoff is applied at most
            // once.
            pendingCastPlaybackReturn = null
        }
        is CastLocalPlaybackResumeDecision.SelectEpisode -> Unit
    }
}
