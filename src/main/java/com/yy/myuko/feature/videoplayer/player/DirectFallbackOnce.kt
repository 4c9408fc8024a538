package com.yy.myuko.feature.videoplayer.player

/**
 * Counts the direct-out fallback of one play at most once: the first countable fallback calls
 * [onCounted] and counts 1; every later one, and any that is not countable, counts 0.
 * [reset] starts a new play.
 */
internal class DirectFallbackOnce(private val onCounted: () -> Unit) {
    @Volatile
    var counted: Boolean = false
        private set

    /** Counts a fallback; returns 1 when this one was counted, else 0. */
    @Synchronized
    fun count(countable: Boolean): Int {
        if (!countable || counted) return 0
        counted = true
        onCounted()
        return 1
    }

    @Synchronized
    fun reset() {
        counted = false
    }
}
