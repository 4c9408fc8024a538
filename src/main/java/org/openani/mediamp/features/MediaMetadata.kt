package org.openani.mediamp.features

import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.metadata.AudioTrack

/** Tracks of the current media. */
interface MediaMetadata : Feature {
    val audioTracks: TrackGroup<AudioTrack>

    companion object Key : FeatureKey<MediaMetadata>
}

/** Tracks of one kind: the candidates and the one in use (null: chosen automatically). */
interface TrackGroup<T> {
    val candidates: StateFlow<List<T>>

    val current: StateFlow<T?>

    /** Returns false when [track] is not a candidate. */
    fun select(track: T?): Boolean
}
