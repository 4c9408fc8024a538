package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.VectorizedDurationBasedAnimationSpec
import androidx.compose.animation.core.VectorizedTweenSpec

/**
 * Start of one episode push, shared by its enter and exit halves: both measure from the first frame
 * either of them plays, and [settled] turns true once the slide has run its course.
 */
class EpisodePushStartClock {
    private var startNanos = -1L

    var settled: Boolean = false
        private set

    internal fun tweenNanos(playTimeNanos: Long, tweenDurationNanos: Long, endNanos: Long): Long {
        if (startNanos < 0) startNanos = playTimeNanos
        val elapsed = (playTimeNanos - startNanos).coerceAtLeast(0L)
        if (elapsed >= tweenDurationNanos || playTimeNanos >= endNanos) {
            settled = true
            return tweenDurationNanos
        }
        return elapsed
    }
}

/** Plays [tween] from the clock's start; the extra time up to [durationMillis] absorbs a late first frame. */
internal class VectorizedEpisodePushSpec<V : AnimationVector>(
    private val clock: EpisodePushStartClock,
    private val tween: VectorizedTweenSpec<V>,
    override val durationMillis: Int,
) : VectorizedDurationBasedAnimationSpec<V> {
    override val delayMillis: Int get() = 0

    private fun tweenTime(playTimeNanos: Long): Long =
        clock.tweenNanos(playTimeNanos, tween.durationMillis * 1_000_000L, durationMillis * 1_000_000L)

    override fun getValueFromNanos(playTimeNanos: Long, initialValue: V, targetValue: V, initialVelocity: V): V =
        tween.getValueFromNanos(tweenTime(playTimeNanos), initialValue, targetValue, initialVelocity)

    override fun getVelocityFromNanos(playTimeNanos: Long, initialValue: V, targetValue: V, initialVelocity: V): V =
        tween.getVelocityFromNanos(tweenTime(playTimeNanos), initialValue, targetValue, initialVelocity)
}
