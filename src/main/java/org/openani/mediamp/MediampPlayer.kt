package org.openani.mediamp

import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.features.PlayerFeatures
import org.openani.mediamp.metadata.MediaProperties
import org.openani.mediamp.source.MediaData

/**
 * The app's player API: one media source at a time, its state, position and optional features.
 */
interface MediampPlayer : AutoCloseable {
    /** The platform player behind this one. */
    val impl: Any

    val playbackState: StateFlow<PlaybackState>

    val mediaData: StateFlow<MediaData?>

    val mediaProperties: StateFlow<MediaProperties?>

    val currentPositionMillis: StateFlow<Long>

    val features: PlayerFeatures

    fun getCurrentPositionMillis(): Long

    /** Closes the current media, if any, then opens and starts [data]. */
    suspend fun setMediaData(data: MediaData)

    fun pause()

    fun resume()

    fun seekTo(positionMillis: Long)

    /** Seeks by [deltaMillis] from the current position, not below 0. */
    fun skip(deltaMillis: Long) {
        seekTo((getCurrentPositionMillis() + deltaMillis).coerceAtLeast(0L))
    }

    /** Stops playback and releases the current media; the player can take new media. */
    fun stopPlayback()
}

/** Pauses while playing, otherwise resumes. */
fun MediampPlayer.togglePause() {
    if (playbackState.value.isPlaying) pause() else resume()
}
