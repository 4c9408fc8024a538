package com.yy.myuko.feature.videoplayer.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.openani.mediamp.features.PlaybackSpeed

/**
 * The speed menu's state over a player's [PlaybackSpeed]: the offered speeds, the current one
 * (kept in step with the player), and picking one while [enabled].
 */
class PlaybackSpeedControllerState(
    private val controller: PlaybackSpeed,
    private val enabled: () -> Boolean,
    scope: CoroutineScope,
    private val onSpeedChange: () -> ((Float) -> Unit)?,
    val speedList: List<Float> = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f),
) {
    var currentSpeed: Float by mutableFloatStateOf(controller.value)
        private set

    /** Index of [currentSpeed] in [speedList]; -1 when it is not offered. */
    val currentIndex: Int get() = speedList.indexOf(currentSpeed)

    init {
        scope.launch { controller.valueFlow.collect { currentSpeed = it } }
    }

    /** Setting applies the speed to the player and reports it, unless disabled. */
    var speed: Float
        get() = currentSpeed
        set(value) {
            if (!enabled()) return
            controller.set(value)
            currentSpeed = value
            onSpeedChange()?.invoke(value)
        }
}

/** For players without a speed feature: always 1.0, setting does nothing. */
object NoOpPlaybackSpeedController : PlaybackSpeed {
    override val valueFlow: Flow<Float> = flowOf(1f)
    override val value: Float get() = 1f

    override fun set(speed: Float) {}
}
