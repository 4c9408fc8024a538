package com.yy.myuko.feature.videoplayer.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.features.MediaMetadata
import org.openani.mediamp.features.TrackGroup
import org.openani.mediamp.metadata.AudioTrack

/** The kernel's audio tracks: the player fills [GarlenexAudioTracks.candidates] and follows [GarlenexAudioTracks.selected]. */
internal class GarlenexMediaMetadata : MediaMetadata {
    override val audioTracks = GarlenexAudioTracks()
}

internal class GarlenexAudioTracks : TrackGroup<AudioTrack> {
    override val candidates = MutableStateFlow<List<AudioTrack>>(emptyList())
    val selected = MutableStateFlow<AudioTrack?>(null)
    override val current: StateFlow<AudioTrack?> get() = selected

    /** Selects [track] when it is one of the candidates (null clears the selection). */
    override fun select(track: AudioTrack?): Boolean {
        if (track != null && track !in candidates.value) return false
        selected.value = track
        return true
    }
}
