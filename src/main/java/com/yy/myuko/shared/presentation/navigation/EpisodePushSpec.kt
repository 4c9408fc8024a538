/*
 * Builds a duration-based animation spec that wraps a plain tween in VectorizedEpisodePushSpec,
 * along with the shared clock and a longer total duration. Equality depends on clock identity plus
 * the timing values, so specs built for the same clock compare equal.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VectorizedDurationBasedAnimationSpec
import androidx.compose.animation.core.VectorizedTweenSpec

internal class EpisodePushSpec<T>(
    private val clock: EpisodePushStartClock,
    private val durationMillis: Int = 300,
    private val easing: Easing = EpisodePushEasing,
    private val slackMillis: Int = 160,
) : DurationBasedAnimationSpec<T> {
    /**
     * The tween runs durationMillis with no delay. The wrapper receives durationMillis +
     * slackMillis, which is 300 + 160 = 460 ms with the defaults.
     */
    override fun <V : AnimationVector> vectorize(converter: TwoWayConverter<T, V>): VectorizedDurationBasedAnimationSpec<V> =
        VectorizedEpisodePushSpec(clock, VectorizedTweenSpec(durationMillis, 0, easing), durationMillis + slackMillis)

    // 结构相等（clock 同一性 + 帧参数）。
    override fun equals(other: Any?): Boolean =
        other is EpisodePushSpec<*> &&
            other.clock === clock &&
            other.durationMillis == durationMillis &&
            other.easing == easing &&
            other.slackMillis == slackMillis
    /**
     * Uses the same four fields as equals, so equal specs hash alike.
     */
    override fun hashCode(): Int = ((clock.hashCode() * 31 + durationMillis) * 31 + easing.hashCode()) * 31 + slackMillis
}
