package com.yy.myuko.feature.videoplayer.player

import kotlin.math.abs

/** True when the engine error message carries the media-lib-missing no-fallback marker. */
fun isEngineMediaLibMissing(message: String?): Boolean =
    message != null && "[no-fallback:media_lib_missing]" in message

/** True when the engine error message carries the source-failing no-fallback marker. */
fun isEngineSourceFailing(message: String?): Boolean =
    message != null && "[no-fallback:source_failing]" in message

/** True when the engine error message carries the tail-lost no-fallback marker. */
fun isEngineTailLost(message: String?): Boolean =
    message != null && "[no-fallback:tail_lost]" in message


/**
 * Decides what becomes of the kernel's errors around an engine fallback, per player.
 *
 * - An error the kernel will answer by falling back to another engine is held, not published; the
 *   switch then takes it over, and a hold that expires with no switch publishes it.
 * - After a switch, events still arriving from the replaced engine are stale until drained, and
 *   errors among them are swallowed.
 * - The position before the switch is kept as a restore target for the new engine; an explicit seek
 *   replaces it.
 */
internal class EngineFallbackGuard {
    enum class ErrorAction { Swallow, Hold, Publish }

    @Volatile
    private var holding = false

    @Volatile
    private var draining = false

    /** Where the new engine should resume after a switch; null when no restore is due. */
    @Volatile
    var pendingRestoreTargetMs: Long? = null
        private set

    fun isHolding(): Boolean = holding

    fun isDrainingStaleEvents(): Boolean = draining

    /** An error callback: stale ones are swallowed, a failure the engine will fall back from is held. */
    fun onErrorCallback(playbackFailed: Boolean, willFallBack: Boolean): ErrorAction = when {
        draining -> ErrorAction.Swallow
        playbackFailed && willFallBack -> {
            holding = true
            ErrorAction.Hold
        }
        else -> ErrorAction.Publish
    }

    /** The kernel entered ERROR: stale is swallowed; held stays held; a fallback still possible holds it. */
    fun onErrorState(canFallBack: Boolean): ErrorAction = when {
        draining -> ErrorAction.Swallow
        holding -> ErrorAction.Hold
        canFallBack -> {
            holding = true
            ErrorAction.Hold
        }
        else -> ErrorAction.Publish
    }

    /** Any other state: playing on the current engine ends a hold. */
    fun onNonErrorState(playing: Boolean) {
        if (playing && !draining) holding = false
    }

    /**
     * The kernel switched engines at [positionMs]. A held error is taken over by the switch (true when
     * one was held). A real swap starts draining the old engine's events and keeps the position to
     * restore.
     */
    fun onEngineSwitched(positionMs: Long, swapped: Boolean): Boolean {
        val wasHolding = holding
        holding = false
        if (swapped) {
            draining = true
            pendingRestoreTargetMs = positionMs.takeIf { it > 0L }
        }
        return wasHolding
    }

    fun onStaleEventsDrained() {
        draining = false
    }

    /** A credential rejection may be held while the source is renewed, unless a hold or drain is on. */
    fun holdForCredentialRenewal(): Boolean {
        if (holding || draining) return false
        holding = true
        return true
    }

    /** The hold's time is up: true when the error is still held and must be published now. */
    fun onHoldExpired(): Boolean {
        val stillHeld = holding
        holding = false
        return stillHeld
    }

    /**
     * The new engine is ready at [currentPositionMs]: the restore target, consumed, unless playback is
     * already there. Before [restoreAllowed], a target is only applied while the engine is still at
     * its start, and otherwise kept.
     */
    fun consumeRestorePosition(currentPositionMs: Long, restoreAllowed: Boolean): Long? {
        val target = pendingRestoreTargetMs ?: return null
        if (!restoreAllowed && currentPositionMs > 0L) return null
        pendingRestoreTargetMs = null
        return target.takeUnless { seekLanded(currentPositionMs, it) }
    }

    /** The user sought: that position wins over the restore target. */
    fun onExplicitSeek() {
        pendingRestoreTargetMs = null
    }

    fun reset() {
        holding = false
        draining = false
        pendingRestoreTargetMs = null
    }

    companion object {
        /** A seek counts as landed within this distance of its target. */
        private const val SEEK_LANDED_TOLERANCE_MS = 1_500L

        /** The start this request asked for: the startup resume hint when set, else the play option's start. */
        fun requestedStartPositionMs(startupResumeHintMs: Long, requestStartPositionMs: Long): Long =
            if (startupResumeHintMs > 0L) startupResumeHintMs else requestStartPositionMs.coerceAtLeast(0L)

        fun seekLanded(positionMs: Long, targetMs: Long): Boolean = abs(positionMs - targetMs) <= SEEK_LANDED_TOLERANCE_MS

        /**
         * Where playback stood before a switch: a pending seek's target while it has not landed, the
         * requested start before the first frame, else the current position.
         */
        fun positionBeforeSwitchMs(
            currentPositionMs: Long,
            firstFrameRendered: Boolean,
            requestedStartMs: Long,
            pendingSeekTargetMs: Long,
            pendingSeekFromMs: Long,
            pendingSeekAgeMs: Long,
        ): Long = when {
            pendingSeekTargetMs >= 0L && !seekLanded(currentPositionMs, pendingSeekTargetMs) -> pendingSeekTargetMs
            !firstFrameRendered -> maxOf(requestedStartMs, currentPositionMs)
            else -> currentPositionMs.coerceAtLeast(0L)
        }

        /**
         * Start of a startup restart: [overrideMs] when given, else [restartPositionMs] when positive and
         * different from the option's own start; null keeps the option unchanged.
         */
        fun startupRestartStartPositionMs(overrideMs: Long?, restartPositionMs: Long, optionStartPositionMs: Long): Long? =
            overrideMs ?: restartPositionMs.takeIf { it > 0L && it != optionStartPositionMs }
    }
}
