/*
 * A navigation guard that drops an EpisodeRouter for the same videoId when it arrives within
 * windowMs of the last accepted one. Other route types always pass. The lock keeps the id and
 * timestamp consistent when several threads check at once.
 */
package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavGuard
import com.yy.myuko.core.ui.navigation.NavRouter

class EpisodeRepeatNavGuard(
    private val windowMs: Long = 700L,
    private val nowMillis: () -> Long = ::wallClockMillis,
) : NavGuard {
    private val lock = Any()
    private var lastVideoId: String? = null
    private var lastAtMillis: Long = 0L

    override fun shouldProceed(route: NavRouter): Boolean {
        if (route !is EpisodeRouter) return true
        // The time is read before taking the lock.
        val now = nowMillis()
        val drop = synchronized(lock) {
            // With the last accept at 1000 and a 700 ms window, a repeat at 1699 is dropped and
            // one at 1700 passes. A clock that moved backwards gives a negative gap, which also
            // passes.
            val sameRecently = route.videoId == lastVideoId &&
                now - lastAtMillis in 0L until windowMs
            // Only accepted navigations move the window, so repeated dropped taps cannot extend
            // it.
            if (!sameRecently) {
                lastVideoId = route.videoId
                lastAtMillis = now
            }
            sameRecently
        }
        if (drop) {
            episodePerfLogger.i { "event=nav_repeat_dropped videoId=${route.videoId}" }
        }
        return !drop
    }
}

/** Wall-clock milliseconds, the guard's default clock. */
internal fun wallClockMillis(): Long = kotlin.time.Clock.System.now().toEpochMilliseconds()
