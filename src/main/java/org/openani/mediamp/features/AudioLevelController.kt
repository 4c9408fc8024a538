package org.openani.mediamp.features

import kotlinx.coroutines.flow.StateFlow

/** Volume (0..[maxVolume]) and mute of the player's audio. */
interface AudioLevelController : Feature {
    val volume: StateFlow<Float>

    val isMute: StateFlow<Boolean>

    val maxVolume: Float

    fun setVolume(volume: Float)

    fun setMute(mute: Boolean)

    companion object Key : FeatureKey<AudioLevelController>
}
