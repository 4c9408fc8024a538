/*
 * Holds the state for placing a video surface: the current player, the hosted players, an owner,
 * the target, and the shape, modifier and scale applied to the surface. Each property is backed by
 * a Compose mutableStateOf, so composition and snapshot readers see every write. seedFrom copies
 * only target, shape and surface modifier from another placement, and leaves the players, owner
 * and moving flag unchanged.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import org.openani.mediamp.MediampPlayer

internal class EpisodeVideoPlacement(initialPlayer: MediampPlayer) {
    private val playerState = mutableStateOf(initialPlayer)
    /**
     * Starts with only the initial player; readers are notified when a new list is assigned, since
     * only the setter writes the state.
     */
    private val hostedState = mutableStateOf<List<MediampPlayer>>(listOf(initialPlayer))
    private val ownerState = mutableStateOf<Any?>(null)
    private val targetState = mutableStateOf<EpisodeVideoTarget?>(null)
    private val shapeState = mutableStateOf<Shape>(RectangleShape)
    private val surfaceModifierState = mutableStateOf<Modifier>(Modifier)
    /**
     * Given the source width and height, returns a Float used as the picture scale; null means no
     * scale is set.
     */
    private val pictureScaleState = mutableStateOf<((srcW: Float, srcH: Float) -> Float)?>(null)
    private val outgoingState = mutableStateOf<MediampPlayer?>(null)
    private val ownerPlayerState = mutableStateOf<MediampPlayer?>(null)
    /**
     * Set to true by episodeVideoMove for the length of a move and reset in its finally block.
     */
    private val isMovingState = mutableStateOf(false)

    var player: MediampPlayer
        get() = playerState.value
        set(value) { playerState.value = value }

    var hosted: List<MediampPlayer>
        get() = hostedState.value
        set(value) { hostedState.value = value }

    var owner: Any?
        get() = ownerState.value
        set(value) { ownerState.value = value }

    var ownerPlayer: MediampPlayer?
        get() = ownerPlayerState.value
        set(value) { ownerPlayerState.value = value }

    var target: EpisodeVideoTarget?
        get() = targetState.value
        set(value) { targetState.value = value }

    var shape: Shape
        get() = shapeState.value
        set(value) { shapeState.value = value }

    var surfaceModifier: Modifier
        get() = surfaceModifierState.value
        set(value) { surfaceModifierState.value = value }

    var pictureScale: ((srcW: Float, srcH: Float) -> Float)?
        get() = pictureScaleState.value
        set(value) { pictureScaleState.value = value }

    var outgoing: MediampPlayer?
        get() = outgoingState.value
        set(value) { outgoingState.value = value }

    var isMoving: Boolean
        get() = isMovingState.value
        set(value) { isMovingState.value = value }

    fun seedFrom(previous: EpisodeVideoPlacement) {
        target = previous.target
        shape = previous.shape
        surfaceModifier = previous.surfaceModifier
    }
}
