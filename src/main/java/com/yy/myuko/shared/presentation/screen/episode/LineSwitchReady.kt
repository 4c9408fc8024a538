package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDiagnostics
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkSnapshot
import com.yy.myuko.shared.presentation.screen.episode.statemachine.STALL_LINE_SWITCH_PROGRESS_SLICE
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** A player's state as the line switch after a stall hint reads it; buffering counts as starting. */
internal enum class PlayerState { STARTING, READY, PLAYING, PAUSED, FINISHED, ERROR }

/** The player's playback state as a [PlayerState]. */
internal val MediampPlayer.playerState: Flow<PlayerState?>
    get() = playbackState.map { state ->
        when (state) {
            MediampPlaybackState.READY -> PlayerState.READY
            MediampPlaybackState.PAUSED -> PlayerState.PAUSED
            MediampPlaybackState.PLAYING -> PlayerState.PLAYING
            MediampPlaybackState.PAUSED_BUFFERING -> PlayerState.STARTING
            MediampPlaybackState.FINISHED -> PlayerState.FINISHED
            MediampPlaybackState.ERROR -> PlayerState.ERROR
        }
    }

/** Whether the player plays now. */
internal val MediampPlayer.isPlaying: Flow<Boolean>
    get() = playbackState.map { it.isPlaying }

/** What the target line's player shows while a line switch waits for it to render. */
internal class LineSwitchReady {
    var isReady: Boolean = false
    var isPlaying: Boolean = false
    var isPaused: Boolean = false
    var isFinished: Boolean = false
    var isError: Boolean = false
}

/**
 * The target line renders: the page plays [targetCode] and its player plays, neither finished nor
 * failed, with a frame of the current request on screen when [activePlayer] reports one.
 */
internal fun lineSwitchRenderCondition(
    ready: LineSwitchReady?,
    playingPlayerCode: String?,
    targetCode: String,
    activePlayer: MediampPlayer,
): Boolean = ready != null &&
    ready.isPlaying && !ready.isFinished && !ready.isError &&
    playingPlayerCode == targetCode &&
    activePlayer.features[PlaybackFirstFrame]?.renderedThisRequest?.value != false

/** What the stall line switch sees of the target line: its [phase] (null once it makes no progress) and the network [snapshot]. */
internal data class StallLineSwitchProgress(
    val phase: String?,
    val snapshot: PlaybackNetworkSnapshot?,
)

/**
 * Whether the switch to line [to] of [episodeKey] ("videoId:episodeNum") is still under way: "resolving"
 * while the line's catalog loads, "binding" while the page still plays the player and generation of
 * before the switch, "loading" while the new playback still receives data (less than one progress
 * slice without any); no phase once the page left the episode or line, or data stopped coming.
 */
internal fun EpisodeViewModel.stallLineSwitchProgressProbe(
    episodeKey: String,
    to: String,
    playerBefore: MediampPlayer,
    generationBefore: Long,
): StallLineSwitchProgress {
    val active = state.value as? EpisodeState.Active ?: return StallLineSwitchProgress(null, null)
    val session = _activePlayerSession.value
    val snapshot = session.player.features[PlaybackNetworkDiagnostics]?.snapshot?.value
    val loadingCode = (active.playCatalog as? PlayCatalogState.Loading)?.loadingPlayerCode
    val sameEpisode = active.selection?.let { "${active.videoId}:${it.episodeNum}" } == episodeKey
    val phase = when {
        !sameEpisode -> null
        loadingCode == to -> "resolving"
        active.activePlayerCode != to -> null
        session.player === playerBefore && session.playbackGeneration == generationBefore -> "binding"
        (snapshot?.noDataDurationMs ?: Long.MAX_VALUE) < STALL_LINE_SWITCH_PROGRESS_SLICE.inWholeMilliseconds -> "loading"
        else -> null
    }
    return StallLineSwitchProgress(phase, snapshot)
}
