package org.openani.mediamp.metadata

/** A label of a track in one language ([language] null: any). */
data class TrackLabel(
    val language: String?,
    val value: String,
)

/** An audio track: [id] for the app, [internalId] for the engine, [name] to show. */
data class AudioTrack(
    val id: String,
    val internalId: String,
    val name: String?,
    val labels: List<TrackLabel>,
)
