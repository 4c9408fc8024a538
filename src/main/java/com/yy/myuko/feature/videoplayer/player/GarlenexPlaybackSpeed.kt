package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.GarlenexPlayer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.openani.mediamp.features.PlaybackSpeed

/**
 * The user's playback speed. A set goes to the kernel at once unless the startup hold keeps the
 * play at its held speed; [syncFromEngine] takes the speed the kernel actually applied.
 */
internal class GarlenexPlaybackSpeed(
    private val player: GarlenexPlayer,
    private val startupSpeedHold: () -> StartupSpeedHold,
) : PlaybackSpeed {
    private val state = MutableStateFlow(1.0f)

    override val valueFlow: Flow<Float> get() = state
    override val value: Float get() = state.value

    override fun set(speed: Float) {
        state.value = speed
        player.setSpeed(startupSpeedHold().effectiveSpeed(speed))
    }

    fun syncFromEngine(appliedSpeed: Float) {
        state.value = appliedSpeed
    }
}
