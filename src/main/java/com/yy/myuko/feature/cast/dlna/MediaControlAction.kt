/*
 * The closed set of playback commands a controller can send, with Seek carrying its target as the
 * hms string.
 */
package com.yy.myuko.feature.cast.dlna

sealed interface MediaControlAction {
    data object Play : MediaControlAction

    data object Pause : MediaControlAction

    data object Stop : MediaControlAction

    data class Seek(
        val hms: String,
    ) : MediaControlAction

    data class SetVolume(
        val volume: Int,
    ) : MediaControlAction

    data class SetPlaybackSpeed(
        val speed: String,
    ) : MediaControlAction
}
