/*
 * Handles a FINISHED event from the player that is still bound to the current Playing state, and
 * ignores every other event. If the local source is gone, it switches to online playback or
 * reports a playback error. Otherwise it reads the position and duration on the main thread and
 * asks nearEndFinishGuard whether this is a real end. If it is not, it records an early end of
 * stream, then falls back online or reports an error. On a real end it forces a final progress
 * report and closes the diagnostic session, then applies the sleep timer and the autoplay switch
 * before it dispatches the finished action.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.feature.videoplayer.data.PlaybackEngineInfo
import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.shared.domain.playback.PlaybackFallbackSwitchesRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureReason
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.toPlaybackDiagnosticSessionKey
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.FinishNetworkHold

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.SystemFileSystem

import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/**
 * 处理播放结束事件（FINISHED）：播放源缺失时回退在线播放或上报错误；
 * 近尾真完结时上报进度并决定是否续播，否则按播放失败处理。
 */
internal suspend fun EpisodeViewModel.handlePlaybackFinished(
    snapshot: State<EpisodeState.Active>,
    boundPlayerState: Pair<MediampPlayer, MediampPlaybackState>,
) {
    val player = boundPlayerState.first
    // A snapshot that is not Playing ends handling here, so every later step can rely on a
    // selection and a playable.
    val playback = snapshot.snapshot.playback as? PlaybackState.Playing ?: return
    // Events from a player that is no longer bound to this playback are dropped, so a stale
    // FINISHED cannot end the current episode.
    if (!isPlayerBoundToPlayback(player, playback)) {
        return
    }

    // 仅处理“播放结束（FINISHED）”事件。
    if (boundPlayerState.second != MediampPlaybackState.FINISHED) {
        return
    }

    // 播放源已不存在：能切在线则切，否则按播放失败上报。
    val localPlayable = playback.currentPlayable
    // Remote and CloudVod sources count as present, so this branch is reached only when a local
    // file or HLS playlist is missing.
    val hasLocalSource = isLocalPlayableSourcePresent(localPlayable)
    if (!hasLocalSource) {
        // The resume position is read from the player on the main thread before any action is
        // dispatched, so the fallback or retry resumes where the stream stopped.
        val resumePositionMs = withContext(Dispatchers.Main.immediate) {
            resolveResumePositionMsAfterEos(player)
        }
        EpisodeViewModel.playbackLogger.w {
            "event=finish_source_missing videoId=${snapshot.snapshot.videoId} episodeNum=${playback.selection.episodeNum}"
        }
        // The source-missing path returns in both outcomes, so it never reaches the session
        // finish, tracking or autoplay steps below.
        if (canSwitchLocalPlaybackOnline(snapshot.snapshot, playback.selection)) {
            dispatchAction(
                EpisodeAction.InternalFallbackToRemote(
                    selection = playback.selection,
                    resumePositionMs = resumePositionMs,
                ),
            )
            // The tip is shown only after the fallback action has been dispatched.
            playerTips.show("\u7f13\u5b58\u5df2\u5931\u6548\uff0c\u5df2\u4e3a\u4f60\u6539\u4e3a\u5728\u7ebf\u64ad\u653e")
            return
        }
        dispatchPlaybackError(
            EpisodeAction.ReportPlaybackError(
                message = PlaybackLoadFailureReason.PlaybackFailed.reason,
                resumePositionMs = resumePositionMs,
            ),
        )
        return
    } else {
        // 主线程只碰 Player API。
        val (observedPos, observedDur) = withContext(Dispatchers.Main.immediate) {
            localFinishProbe(player)
        }
        // Without the PlaybackEngineInfo feature, the segment start and the unreachable time are
        // null and allowCarriedCarry is false.
        val visitMgr = player.features[PlaybackEngineInfo]
        val lastServedStartMs = visitMgr?.lastSegmentServedStartMs
        val unreachableAgoMs = visitMgr?.upstreamUnreachableAgoMs
        // The guard is given the start of the last served segment as the end threshold, and it may
        // use the unreachable time only when the last segment failed.
        val isRealFinish = nearEndFinishGuard.isRealFinish(
            windowSpentFor = activeEpisodeKeyForPlayerOrNull(player),
            positionMs = observedPos,
            durationMs = observedDur,
            endThresholdMs = lastServedStartMs,
            carriedMs = unreachableAgoMs,
            allowCarriedCarry = visitMgr?.lastSegmentFailed == true,
        )
        if (!isRealFinish) {
            EpisodeViewModel.playbackLogger.w {
                "event=finish_not_near_end videoId=${snapshot.snapshot.videoId} episodeNum=${playback.selection.episodeNum} " +
                    "positionMs=$observedPos durationMs=$observedDur lastSegmentStartMs=$lastServedStartMs " +
                    "unreachableAgoMs=$unreachableAgoMs"
            }
            // The early end of stream is recorded under the current attempt epoch and session key,
            // and the diagnostic session is left open.
            playbackDiagnosticCoordinator.earlyEos(
                snapshot.snapshot.playbackAttemptEpoch,
                playback.toPlaybackDiagnosticSessionKey(),
                observedPos,
                observedDur,
            )
            val resumePositionMs = withContext(Dispatchers.Main.immediate) {
                resolveResumePositionMsAfterEos(player)
            }
            // 本地文件播放失败时优先改为在线播放。
            if (localPlayable.localPartIdOrNull != null &&
                canSwitchLocalPlaybackOnline(snapshot.snapshot, playback.selection)
            ) {
                dispatchAction(
                    EpisodeAction.InternalFallbackToRemote(
                        selection = playback.selection,
                        resumePositionMs = resumePositionMs,
                    ),
                )
                playerTips.show("\u672c\u5730\u6587\u4ef6\u65e0\u6cd5\u64ad\u653e\uff0c\u5df2\u4e3a\u4f60\u6539\u4e3a\u5728\u7ebf\u64ad\u653e")
                return
            }
            // 首帧已渲染过才按网络 IO 失败上报。
            val renderedThisRequest = player.features[PlaybackFirstFrame]?.renderedThisRequest?.value == true
            EpisodeViewModel.playbackLogger.i {
                "event=finish_not_near_end_report videoId=${snapshot.snapshot.videoId} episodeNum=${playback.selection.episodeNum} " +
                    "renderedThisRequest=$renderedThisRequest"
            }
            val hold = FinishNetworkHold()
            dispatchPlaybackError(
                EpisodeAction.ReportPlaybackError(
                    message = PlaybackLoadFailureReason.PlaybackFailed.reason,
                    resumePositionMs = resumePositionMs,
                    kind = if (renderedThisRequest) PlayerErrorKind.Io else null,
                    networkHold = hold,
                    renderedBeforeFailure = renderedThisRequest,
                ),
            )
            return
        }
        // A real finish that stops short of the duration is only logged. For example, position
        // 1,420,000 and duration 1,440,000 logs here and is still handled as finished.
        if (observedDur > 0L && observedPos < observedDur) {
            EpisodeViewModel.playbackLogger.i {
                "event=finish_short_of_duration videoId=${snapshot.snapshot.videoId} episodeNum=${playback.selection.episodeNum} " +
                    "positionMs=$observedPos durationMs=$observedDur lastSegmentStartMs=$lastServedStartMs"
            }
        }
        // 终态播放进度上报。
        finishedProgressPositionOrNull(observedDur, playback.isTrial)?.let { position ->
            activeEpisodeKeyForPlayerOrNull(player)?.let { episodeKey ->
                dispatchAction(
                    EpisodeAction.ReportPlaybackProgress(
                        episodeKey = episodeKey,
                        positionMs = position,
                        durationMs = observedDur,
                        force = true,
                    ),
                )
            }
        }
    }

    // 结束本次播放诊断会话。
    playbackDiagnosticCoordinator.finishSession(
        playbackEpoch = snapshot.snapshot.playbackAttemptEpoch,
        expectedSession = playback.toPlaybackDiagnosticSessionKey(),
    )
    // Tracking runs only when behaviorTracker is non-null.
    behaviorTracker?.run { track(eventType = "play_finish", videoId = snapshot.snapshot.videoId, episodeNum = playback.selection.episodeNum, source = "player") }

    // 睡眠定时：集结束时到点则停止，不再续播下一集。
    if (!playback.isTrial) {
        val playcode = playback.selection.playerCode
        val episodes = snapshot.snapshot.currentCatalog?.getEpisodes(playcode)
        // The episode counts as last only when the final entry for this player code matches both
        // its name and its number. A null catalog or an empty list gives false.
        val isLastEpisode = episodes?.lastOrNull()?.let {
            it.episodeName == playback.selection.episodeName &&
                it.episodeNum == playback.selection.episodeNum
        } == true
        // When the sleep timer stops here, no finished action is dispatched at all.
        if (sleepTimer.onEpisodeFinished(isLastEpisode)) {
            EpisodeViewModel.playbackLogger.i {
                "event=sleep_timer_stop_at_end videoId=${snapshot.snapshot.videoId} episodeNum=${playback.selection.episodeNum} last=$isLastEpisode"
            }
            return
        }
    }

    // 非试看且关闭了自动连播时单独记录并结束本集。
    if (!playback.isTrial && !autoplayNextEnabled()) {
        EpisodeViewModel.playbackLogger.i {
            "event=autoplay_next_off videoId=${snapshot.snapshot.videoId} episodeNum=${playback.selection.episodeNum}"
        }
        // stayAtEnd is true, so the finish is recorded without moving on to the next episode.
        dispatchAction(finishedPlaybackAction(playback.isTrial, playback.selection.episodeName, playback.selection.episodeNum, true))
        return
    }
    // Reached for trials and for autoplay-on episodes. A trial maps to InternalPlaybackFinished,
    // and any other episode maps to NextEpisodeAfterFinish with stayAtEnd false.
    dispatchAction(finishedPlaybackAction(playback.isTrial, playback.selection.episodeName, playback.selection.episodeNum))
}

/** Whether the file [playable] plays from is still on the device; an online source always is. */
private fun isLocalPlayableSourcePresent(playable: Playable): Boolean = when (playable) {
    is Playable.Local -> SystemFileSystem.exists(playable.fsPath)
    is Playable.LocalHls -> SystemFileSystem.exists(playable.playlistPath)
    is Playable.Remote, is Playable.CloudVod -> true
}

/** Where playback resumes after an end of stream that is not taken as the episode's end. */
private fun EpisodeViewModel.resolveResumePositionMsAfterEos(player: MediampPlayer): Long =
    recoveryPositions.recoveryPositionMs(player)

/** The position and duration [player] ended at; the duration is 0 while the player does not know it. */
private fun localFinishProbe(player: MediampPlayer): Pair<Long, Long> =
    player.getCurrentPositionMillis() to (player.mediaProperties.value?.durationMillis?.coerceAtLeast(0L) ?: 0L)

/** The position the final progress report saves: the episode's end; none for a trial clip or an unknown duration. */
private fun finishedProgressPositionOrNull(durationMs: Long, isTrial: Boolean): Long? =
    durationMs.takeIf { it > 0L && !isTrial }

/** Whether the next episode starts by itself when one ends (client switch player.autoplay_next, on by default). */
private fun EpisodeViewModel.autoplayNextEnabled(): Boolean =
    getKoin().getOrNull<PlaybackFallbackSwitchesRepository>()?.current()?.autoplayNext ?: true

/**
 * The action a finished episode sends to the playback machine: the end of a trial clip, or the
 * finish of [episodeName] that goes on to the next episode unless [stayAtEnd] keeps the end shown.
 */
internal fun finishedPlaybackAction(
    isTrial: Boolean,
    episodeName: String,
    episodeNum: Int,
    stayAtEnd: Boolean = false,
): EpisodeAction = if (isTrial) {
    // A trial ends with this action whatever the episode name, number or stayAtEnd.
    EpisodeAction.InternalPlaybackFinished
} else {
    EpisodeAction.NextEpisodeAfterFinish(
        finishedEpisodeName = episodeName,
        finishedEpisodeNum = episodeNum,
        stayAtEnd = stayAtEnd,
    )
}
