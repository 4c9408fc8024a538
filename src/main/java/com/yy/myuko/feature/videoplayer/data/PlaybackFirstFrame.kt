package com.yy.myuko.feature.videoplayer.data

import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.features.Feature
import org.openani.mediamp.features.FeatureKey

/** First-frame state of the current play request. */
interface PlaybackFirstFrame : Feature {
    /** Audio started while no video frame was presented. */
    val audioOnlyStarted: StateFlow<Boolean>
    /** Number of engine switches of this player. */
    val engineSwitches: StateFlow<Int>
    /** A frame reached the screen. */
    val presented: StateFlow<Boolean>
    /** The engine reported its first frame. */
    val rendered: StateFlow<Boolean>
    /** [rendered], but only for the request that is current. */
    val renderedThisRequest: StateFlow<Boolean>
    /** Position the current request asked to start at. */
    val requestedStartPositionMs: Long
    val surfaceAttached: StateFlow<Boolean>
    /** The last frame of the previous engine covers the view during a switch. */
    val switchCoverShowing: StateFlow<Boolean>

    companion object Key : FeatureKey<PlaybackFirstFrame>
}
