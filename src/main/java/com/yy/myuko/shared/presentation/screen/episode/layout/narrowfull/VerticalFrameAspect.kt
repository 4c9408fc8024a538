package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

/**
 * Reported aspect and the source that produced it.
 */
data class VerticalFrameAspect(
    val value: Float,
    val source: Source,
) {
    /**
     * Nothing checks value here; zero, negative or NaN are accepted.
     */
    enum class Source { Server, Player, LastKnown, Fallback }
}
