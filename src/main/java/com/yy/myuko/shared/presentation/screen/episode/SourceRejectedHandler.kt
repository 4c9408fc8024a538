/*
 * Handles an HTTP load failure while a remote source is playing. It drops stale, status-less and
 * non-rejection failures, and only logs unconfirmed rejections that happen before the first frame.
 * Otherwise it first lets the view model try to renew the source. If renewal does not take over,
 * it clears the episode's cached and pooled source and dispatches a rejection action with the
 * resume position.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.core.platform.LogRedact
import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerLoadFailure
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.toDiagnosticHostOrNull
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.isConfirmedPreFirstFrameRejection
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.isPlaybackSourceRejection
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.PLAYBACK_SOURCE_REJECTION_STATUS_CODES
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.rejectedResourceKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.openani.mediamp.MediampPlayer

internal class SourceRejectedHandler(private val model: EpisodeViewModel) {
    suspend operator fun invoke(
        requireSnapshot: State<EpisodeState.Active>,
        value: Pair<MediampPlayer, PlayerLoadFailure>,
    ) {
        val (player, failure) = value
        val activeSnapshot = requireSnapshot.snapshot
        // A source can only be rejected while playback is Playing; any other playback state ends
        // here.
        val playbackState = activeSnapshot.playback as? PlaybackState.Playing ?: return
        // A failure from a player that is not bound to the current playback is ignored.
        if (!model.isPlayerBoundToPlayback(player, playbackState)) return

        if (playbackState.currentPlayable !is Playable.Remote) return
        // A failure without an HTTP status code cannot be classified and is ignored.
        val rejectionStatus = failure.httpStatusCode ?: return
        // 首帧旗：区分成功启播后的迟到错误与载入阶段的错误。
        val hasRendered = player.features.get(PlaybackFirstFrame)?.rendered?.value == true

        if (!isPlaybackSourceRejection(rejectionStatus, hasRendered)) return
        // 首帧前未确认的驳回：只打一行 Info 后丢弃，不当作错误。
        if (!hasRendered && !isConfirmedPreFirstFrameRejection(rejectionStatus, false)) {
            EpisodeViewModel.playbackLogger.i {
                "event=source_reject_dropped_not_error videoId=${activeSnapshot.videoId} episodeNum=${playbackState.selection.episodeNum} status=$rejectionStatus kind=${failure.resourceKind} attempt=${failure.requestAttempt} host=${LogRedact.host(failure.resourceUrl?.toDiagnosticHostOrNull())}"
            }
            return
        }
        // 已自动重开过则不再续期换源；否则对判定为驳回的状态码先尝试续期，续期已接管时到此为止。
        if (playbackState.autoReopened) {
            EpisodeViewModel.playbackLogger.i {
                "event=source_renew_skipped_auto_reopen episodeNum=${playbackState.selection.episodeNum} status=$rejectionStatus"
            }
        } else if (rejectionStatus in PLAYBACK_SOURCE_REJECTION_STATUS_CODES) {
            // A true result means renewal has taken over, so the clearing and the rejection action
            // below must not run.
            val consumed = model.renewPlaybackSource(activeSnapshot, playbackState, player, rejectionStatus)
            if (consumed) return
        }

        // The resume position is read from the player on the main dispatcher before the source is
        // cleared.
        val resumePositionMs = withContext(Dispatchers.Main.immediate) { model.resumePositionMs(player) }
        // 清掉本集的预载缓存与播放器池中已载的源。
        val cacheTag = EpisodeViewModel.episodeTag(playbackState.selection.episodeName, playbackState.selection.episodeNum)
        // preloadCache is guarded by cacheLock. The preload cache and the player pool are both
        // keyed by the tag built from episode name and number.
        synchronized(model.cacheLock) { model.preloadCache.remove(cacheTag) }
        model.playerPool.clearLoadedPlayable(cacheTag)
        EpisodeViewModel.playbackLogger.w {
            "event=remote_source_rejected videoId=${activeSnapshot.videoId} episodeNum=${playbackState.selection.episodeNum} status=$rejectionStatus kind=${failure.resourceKind} attempt=${failure.requestAttempt} positionMs=$resumePositionMs firstFrame=$hasRendered"
        }
        // The key derived from the failing resource URL tells the reducer which resource was
        // rejected.
        model.dispatchAction(EpisodeAction.InternalPlaybackSourceRejected(rejectionStatus, resumePositionMs = resumePositionMs, rejectedResourceKey = rejectedResourceKey(failure.resourceUrl)))
    }
}
