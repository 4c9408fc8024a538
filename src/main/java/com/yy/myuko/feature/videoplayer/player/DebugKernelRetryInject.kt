package com.yy.myuko.feature.videoplayer.player

/**
 * Debug only: replays a kernel prepare cycle (PREPARING, PREPARED) up to [times] times per play,
 * while MAO plays and no frame has rendered yet.
 */
internal class DebugKernelRetryInject(times: Long) {
    /** Injections left. */
    @Volatile
    var left: Long = times
        private set

    /** Takes one injection when one is left and the conditions hold. */
    @Synchronized
    fun consume(firstFrameRendered: Boolean, isMao: Boolean): Boolean {
        if (left <= 0L || firstFrameRendered || !isMao) return false
        left--
        return true
    }

    companion object {
        /** The configured count; zero or less disarms. */
        fun parse(raw: Long): Long = raw.coerceAtLeast(0L)

        /** Why an injection taken off the main thread is dropped on it; null to go on. */
        fun recheckSkipReason(sameInject: Boolean, firstFrameRendered: Boolean, isMao: Boolean): String? = when {
            !sameInject -> "replaced"
            firstFrameRendered -> "first_frame"
            !isMao -> "engine"
            else -> null
        }
    }
}
