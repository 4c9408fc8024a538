package com.yy.myuko.feature.videoplayer.player

/**
 * Starts each play at no more than 1.0x: a faster user speed is held back until the first frame
 * has rendered (or the source has no video) and [HOLD_PLAYED_MS] of media has played since, then
 * the user speed is restored. A kernel retry or a startup-cut restart before the first frame
 * holds again. [armNextPlay] marks the next play as a rebuild.
 */
internal class StartupSpeedHold(private val nowMs: () -> Long) {

    @Volatile
    var active = false
        private set

    /** Whether the current hold began on a play armed by [armNextPlay]. */
    @Volatile
    var startedAsRebuild = false
        private set

    /** Why the last kernel stage or restart did not hold; null when it held. */
    @Volatile
    var lastKernelStageSkipReason: String? = null
        private set

    private var armed = false
    private var beganAtMs = 0L
    private var stageSeen = false
    private var firstFramePositionMs: Long? = null
    private var playing = false

    fun armNextPlay() {
        armed = true
    }

    /** Starts the hold of a new play; returns the speed to start at. */
    @Synchronized
    fun begin(targetSpeed: Float): Float {
        startedAsRebuild = armed
        armed = false
        stageSeen = false
        firstFramePositionMs = null
        val held = heldSpeed(targetSpeed)
        active = held != targetSpeed
        if (active) beganAtMs = nowMs()
        return if (active) held else targetSpeed
    }

    fun effectiveSpeed(userSpeed: Float): Float = if (active) heldSpeed(userSpeed) else userSpeed

    /** A PREPARING or PREPARED of the kernel: a retry before the first frame holds again. */
    @Synchronized
    fun onKernelStartupStage(prepared: Boolean, userSpeed: Float, firstFrame: Boolean): Boolean {
        if (!stageSeen) {
            stageSeen = true
            lastKernelStageSkipReason = "first_stage"
            return false
        }
        return holdAgain(userSpeed, firstFrame)
    }

    @Synchronized
    fun onStartupCutRestart(userSpeed: Float): Boolean = holdAgain(userSpeed, firstFramePositionMs != null)

    private fun holdAgain(userSpeed: Float, firstFrame: Boolean): Boolean {
        lastKernelStageSkipReason = when {
            firstFrame -> "first_frame"
            active -> "active"
            heldSpeed(userSpeed) == userSpeed -> "normal_speed"
            else -> null
        }
        if (lastKernelStageSkipReason != null) return false
        active = true
        beganAtMs = nowMs()
        firstFramePositionMs = null
        return true
    }

    @Synchronized
    fun onFirstFrame(positionMs: Long) {
        if (firstFramePositionMs == null) firstFramePositionMs = positionMs
    }

    fun onPlayingChanged(playing: Boolean) {
        this.playing = playing
    }

    @Synchronized
    fun onEngineSwitched() {
        firstFramePositionMs = null
    }

    /** Ends the hold once enough has played; returns how long it held, or null while it goes on. */
    @Synchronized
    fun onProgress(positionMs: Long, firstFrame: Boolean, noVideo: Boolean): Long? {
        if (!active) return null
        if (!firstFrame && !noVideo) return null
        val from = firstFramePositionMs ?: positionMs.also { firstFramePositionMs = it }
        if (positionMs - from < HOLD_PLAYED_MS) return null
        active = false
        return nowMs() - beganAtMs
    }

    @Synchronized
    fun cancel() {
        active = false
        firstFramePositionMs = null
    }

    companion object {
        const val HOLD_PLAYED_MS = 3_000L

        /** The speed during a hold: the user speed, but no faster than 1.0x. */
        fun heldSpeed(userSpeed: Float): Float = userSpeed.coerceAtMost(1.0f)
    }
}
