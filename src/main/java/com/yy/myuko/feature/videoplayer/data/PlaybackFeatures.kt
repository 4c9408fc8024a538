package com.yy.myuko.feature.videoplayer.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.features.Feature
import org.openani.mediamp.features.FeatureKey

/** Decoder falling behind. */
interface PlaybackDecodeLag : Feature {
    val events: Flow<DecodeLagSignal>

    companion object Key : FeatureKey<PlaybackDecodeLag>
}

/** Requested speed lowered by the player. */
interface PlaybackSpeedClamp : Feature {
    val events: Flow<SpeedClampSignal>

    companion object Key : FeatureKey<PlaybackSpeedClamp>
}

/** Why the player is paused. */
interface PlaybackPauseOrigin : Feature {
    /** Paused because the buffer ran empty, not by request. */
    val pausedByBuffering: StateFlow<Boolean>

    companion object Key : FeatureKey<PlaybackPauseOrigin>
}

/** Start position known before the first frame. */
interface PlaybackStartupResumeHint : Feature {
    /** Position asked for before the first frame; 0 once a frame rendered. */
    val positionBeforeFirstFrameMs: Long

    fun hint(sourceUri: String, positionMs: Long)

    fun hintAndSeekAtPrepared(
        sourceUri: String,
        positionMs: Long,
        allowedAtDuration: (Long) -> Boolean,
        seekIfPrepared: Boolean,
        guardPositionMs: Long,
    )

    companion object Key : FeatureKey<PlaybackStartupResumeHint>
}

/** The screen moves the player's view (e.g. rotation); the player holds its state meanwhile. */
interface PlaybackScreenTransition : Feature {
    fun beginScreenTransition()

    fun endScreenTransition()

    companion object Key : FeatureKey<PlaybackScreenTransition>
}
