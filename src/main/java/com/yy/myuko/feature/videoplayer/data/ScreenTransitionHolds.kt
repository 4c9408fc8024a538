package com.yy.myuko.feature.videoplayer.data

/**
 * Screen transitions (e.g. a rotation) that hold the player's view, counted so nested ones pair up:
 * [begin] answers true for the first hold, [end] true when the last one ends.
 */
class ScreenTransitionHolds {
    private var holds = 0

    /** True while at least one transition holds the view. */
    val active: Boolean
        @Synchronized get() = holds > 0

    @Synchronized
    fun begin(): Boolean {
        holds += 1
        return holds == 1
    }

    /** An end without a begin is ignored (false). */
    @Synchronized
    fun end(): Boolean {
        if (holds == 0) return false
        holds -= 1
        return holds == 0
    }
}
