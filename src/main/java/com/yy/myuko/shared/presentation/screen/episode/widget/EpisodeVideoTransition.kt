package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp

/**
 * Moves the hosted video between the bounds its slots report. A change of presentation moves
 * it from where it is drawn to the new slot, animated when [sharedMoveAnimated] allows it for
 * that change and in one step otherwise; a bounds-only change follows the slot at once.
 */
internal class EpisodeVideoTransition(val sharedMoveAnimated: Boolean) {
    /** Presentation of the last target moved to; null before the first move. */
    var presentation: EpisodeVideoPresentation? by mutableStateOf(null)
        private set

    private var from: Rect? by mutableStateOf(null)
    private var to: Rect? by mutableStateOf(null)
    private val fraction = Animatable(1f)

    /** True while an animated move runs. */
    var isMoving: Boolean by mutableStateOf(false)
        private set

    /** Moves to [target] through [episodeVideoMove]; a null target leaves the video where it is. */
    suspend fun animateTo(target: EpisodeVideoTarget?, placement: EpisodeVideoPlacement) {
        episodeVideoMove(this, placement, target)
    }

    suspend fun moveTo(target: EpisodeVideoTarget) {
        val previous = presentation
        val start = currentBounds()
        presentation = target.presentation
        val animated = previous != null && start != null && previous != target.presentation &&
            episodeSharedMoveAnimatedFor(sharedMoveAnimated, previous.screenMode, target.presentation.screenMode)
        if (!animated) {
            from = target.bounds
            to = target.bounds
            fraction.snapTo(1f)
            return
        }
        from = start
        to = target.bounds
        isMoving = true
        try {
            fraction.snapTo(0f)
            fraction.animateTo(1f)
        } finally {
            // A cancelled move (a newer target arrived) stays where it was drawn, and the next
            // move starts from there.
            val reached = currentBounds()
            from = reached
            to = reached
            isMoving = false
        }
    }

    /** Where the video of [target] is drawn now: the moving bounds during a move, else its own. */
    fun boundsFor(target: EpisodeVideoTarget?): Rect? {
        if (target == null) return null
        if (!isMoving || target.presentation != presentation) return target.bounds
        return currentBounds() ?: target.bounds
    }

    fun isTransitioning(presentation: EpisodeVideoPresentation): Boolean =
        isMoving && this.presentation == presentation

    /** Progress of the move to [presentation], 0 to 1; 1 when no move to it runs. */
    fun contentFraction(presentation: EpisodeVideoPresentation): Float =
        if (isTransitioning(presentation)) fraction.value.coerceIn(0f, 1f) else 1f

    private fun currentBounds(): Rect? {
        val start = from ?: return to
        val end = to ?: return start
        return lerp(start, end, fraction.value)
    }
}
