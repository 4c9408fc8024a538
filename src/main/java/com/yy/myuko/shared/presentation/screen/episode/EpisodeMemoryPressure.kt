package com.yy.myuko.shared.presentation.screen.episode

import android.content.ComponentCallbacks2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

/** Memory pressure the system reports to the app (onTrimMemory), for the episode pages' players. */
object EpisodeMemoryPressure {
    enum class Level { Moderate, Critical }

    private val _levels = MutableSharedFlow<Level>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val levels: SharedFlow<Level> = _levels.asSharedFlow()

    /** Passes a trim of [trimLevel] on: a complete or running-critical trim is Critical, any other Moderate. */
    fun onTrimMemory(trimLevel: Int) {
        val critical = trimLevel == ComponentCallbacks2.TRIM_MEMORY_COMPLETE ||
            trimLevel == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
        _levels.tryEmit(if (critical) Level.Critical else Level.Moderate)
    }
}

/** Off screen the players are reclaimed unless the video still shows in picture-in-picture or plays on a TV. */
internal fun shouldReclaimPlayersOffscreen(isPictureInPictureMode: Boolean, isCasting: Boolean): Boolean =
    !isPictureInPictureMode && !isCasting

/**
 * Frees the page's players while it is off screen: records where the active episode stood
 * ([offscreenReclaim]) and stops every pooled player; the Playing entry on return reopens it there.
 */
internal suspend fun EpisodeViewModel.reclaimOffscreenPlayers(reason: String) = withContext(Dispatchers.Main.immediate) {
    val session = _activePlayerSession.value
    val playing = (state.value as? EpisodeState.Active)?.playback as? PlaybackState.Playing
    if (playing == null || !isBoundToPlayback(session, playing)) return@withContext
    val reclaim = offscreenReclaim.record(
        tag = session.episodeTag,
        reason = reason,
        fromPlayer = true,
        playerMs = session.player.getCurrentPositionMillis(),
        states = recoveryPositions.recoveryPositionMs(session.player),
        freeze = null,
    )
    val stopped = playerPool.stopAllExcept(emptySet())
    EpisodeViewModel.playbackLogger.i {
        "event=offscreen_reclaim tag=${reclaim.tag} positionMs=${reclaim.positionMs} reason=$reason stopped=$stopped"
    }
}
