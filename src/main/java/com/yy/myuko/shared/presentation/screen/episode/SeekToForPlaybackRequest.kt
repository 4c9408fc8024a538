/*
 * Seeks one episode's playback and waits for confirmation. It reads shared EpisodeViewModel state:
 * _activePlayerSession, state, playerPool and recoveryPositions, and it may write
 * skipSeekConfirmTimedOut. The order is fixed. First it waits for a matching session and pins its
 * player and generation. Then it resolves and clamps the target, and rechecks that the request is
 * still current. Then it seeks through awaitSeekConfirmationWithTimeout. A Confirmed result is
 * returned only if a final check shows the video, session, player and loaded playable are all
 * unchanged.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDiagnostics
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.SeekConfirmationResult
import com.yy.myuko.feature.videoplayer.player.getStableKey
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.openani.mediamp.MediampPlayer
import kotlin.time.Duration

// 在当前活动会话的播放器上执行 seek 并等待确认；请求在途中被替换时返回 Superseded。
internal suspend fun EpisodeViewModel.seekToForPlaybackRequest(
    selection: EpisodeSelection,
    playable: Playable,
    videoId: String,
    positionMillis: Long,
    isCurrentRequest: (EpisodeState) -> Boolean,
    accurateSeek: Boolean,
    expectedEpisodeTag: String? = null,
    expectedPlaybackGeneration: Long? = null,
    origin: PlaybackSeekOrigin? = null,
    resolveTargetMillis: (suspend (MediampPlayer) -> Long)? = null,
): SeekConfirmationResult = coroutineScope {
    // The tag built from the episode name and number identifies the request in the session and in
    // playerPool. A caller's expectedEpisodeTag that differs from it ends the call at once.
    val tag = EpisodeViewModel.episodeTag(selection.episodeName, selection.episodeNum)
    if (expectedEpisodeTag != null && expectedEpisodeTag != tag) {
        SeekConfirmationResult.Superseded
    } else {
        // 等待属于本请求的活动会话出现
        val sessionSnap = combine(
            _activePlayerSession,
            state,
        ) { session, currentState ->
            session.takeIf {
                // No timeout applies here: first() suspends until the combined session and state
                // flows yield a session that matches the request, tag and playable stable key, or
                // until the coroutine is cancelled.
                isCurrentRequest(currentState) &&
                    it.episodeTag == tag &&
                    playerPool.getLoadedPlayable(tag)?.getStableKey() == playable.getStableKey()
            }
        }.filterNotNull().first()
        val activePlayer = sessionSnap.player
        // An explicit expected generation pins the seek to what the caller saw. Otherwise the
        // snapshot's generation is used, so any later generation change makes the request stale.
        val gen = expectedPlaybackGeneration ?: sessionSnap.playbackGeneration
        // When present, the resolver computes the target from the pinned player. Otherwise
        // positionMillis is used as given.
        val targetPositionMillis = resolveTargetMillis?.invoke(activePlayer) ?: positionMillis

        // This repeats the wait condition and adds the generation and reference identity of the
        // player in both the session and the pool. A replaced player instance under the same tag
        // therefore counts as stale.
        suspend fun requestStillActive(): Boolean {
            val session = _activePlayerSession.value
            val state = state.value
            return isCurrentRequest(state) &&
                session.episodeTag == tag &&
                session.playbackGeneration == gen &&
                session.player === activePlayer &&
                playerPool.peek(tag) === activePlayer &&
                playerPool.getLoadedPlayable(tag)?.getStableKey() == playable.getStableKey()
        }

        // The resolver may have suspended, so the session is checked again before seeking.
        if (!requestStillActive()) {
            SeekConfirmationResult.Superseded
        } else {
            val isUserInitiated = origin?.isUserInitiated() == true
            // Only user-initiated seeks are clamped. Example: with a duration of 120000, a target
            // of 130000 becomes 120000 and -500 becomes 0. With an unknown duration (null or 0),
            // only the lower bound of 0 applies.
            val clampedTarget = if (isUserInitiated) {
                val durationMillis = activePlayer.mediaProperties.value?.durationMillis ?: 0L
                if (durationMillis > 0L) {
                    targetPositionMillis.coerceIn(0L, durationMillis)
                } else {
                    targetPositionMillis.coerceAtLeast(0L)
                }
            } else {
                null
            }

            // Both the transfer monitor and the grace guard exist only for user seeks; otherwise
            // null is passed.
            val transferProgressMonitor = if (isUserInitiated) {
                {
                    isSeekTransferProgressing(
                        activePlayer.features[PlaybackNetworkDiagnostics]?.snapshot?.value,
                    )
                }
            } else {
                null
            }
            // This guard is lighter than requestStillActive: it skips the playerPool and playable
            // checks.
            val progressGraceGuard: (suspend () -> Boolean)? = if (isUserInitiated) {
                {
                    val session = _activePlayerSession.value
                    isCurrentRequest(state.value) &&
                        session.episodeTag == tag &&
                        session.playbackGeneration == gen &&
                        session.player === activePlayer
                }
            } else {
                null
            }
            val result = awaitSeekConfirmationWithTimeout(
                onTimeout = {
                    EpisodeViewModel.playbackLogger.w {
                        "event=seek_confirm_timeout target=$targetPositionMillis" +
                            " pos=${activePlayer.currentPositionMillis} tag=$tag"
                    }
                    if (origin == PlaybackSeekOrigin.SkipIntroOutro) {
                        // Records the raw positionMillis, not the resolved or clamped target,
                        // together with the tag.
                        skipSeekConfirmTimedOut = tag to positionMillis
                    }
                },
                progressGraceGuard = progressGraceGuard,
                transferProgressMonitor = transferProgressMonitor,
                onProgressExtended = { waited: Duration ->
                    val snapshot = activePlayer.features[PlaybackNetworkDiagnostics]?.snapshot?.value
                    EpisodeViewModel.playbackLogger.i {
                        "event=seek_confirm_progress_extend target=$targetPositionMillis" +
                            " waitedMs=${waited.inWholeMilliseconds}" +
                            " noDataMs=${snapshot?.noDataDurationMs}" +
                            " bps=${snapshot?.throughputBps}" +
                            " tag=$tag"
                    }
                },
            ) {
                // clampedTarget is null exactly for seeks that are not user-initiated, so those
                // use the unclamped target.
                activePlayer.seekTo(clampedTarget ?: targetPositionMillis)
            }
            // For user seeks, every outcome except Failed updates the recovery position, including
            // Superseded and timeouts.
            if (result != SeekConfirmationResult.Failed && clampedTarget != null) {
                recoveryPositions.onUserSeekConfirmed(activePlayer, clampedTarget)
            }
            // Results other than Confirmed skip the final checks and are returned unchanged.
            if (result != SeekConfirmationResult.Confirmed) {
                result
            } else {
                val afterResumeSession = _activePlayerSession.value
                val finalState = state.value
                if (!isCurrentRequest(finalState)) {
                    SeekConfirmationResult.Superseded
                } else {
                    // A final state that is not Active gives a null videoId, which never equals
                    // videoId, so the result becomes Superseded.
                    val activeState = finalState as? EpisodeState.Active
                    // 确认后再次校验：视频、会话、播放器与已加载的媒体仍属于本请求
                    val stateStillCurrent = activeState?.videoId == videoId &&
                        afterResumeSession.episodeTag == tag &&
                        afterResumeSession.playbackGeneration == gen &&
                        afterResumeSession.player === activePlayer &&
                        playerPool.peek(tag) === activePlayer &&
                        playerPool.getLoadedPlayable(tag)?.getStableKey() ==
                        playable.getStableKey()
                    if (!stateStillCurrent) {
                        SeekConfirmationResult.Superseded
                    } else {
                        result
                    }
                }
            }
        }
    }
}
