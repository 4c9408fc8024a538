package org.openani.mediamp.features

import kotlinx.coroutines.flow.Flow

/** Whether the player is waiting for data, and how much is buffered (0..100). */
interface Buffering : Feature {
    val isBuffering: Flow<Boolean>

    val bufferedPercentage: Flow<Int>

    companion object Key : FeatureKey<Buffering>
}
