/*
 * A player feature that reads, observes and sets the playback speed.
 */
package org.openani.mediamp.features

import kotlinx.coroutines.flow.Flow

/** Playback speed; 1.0 is normal. */
interface PlaybackSpeed : Feature {
    val valueFlow: Flow<Float>

    val value: Float

    fun set(speed: Float)

    companion object Key : FeatureKey<PlaybackSpeed>
}
