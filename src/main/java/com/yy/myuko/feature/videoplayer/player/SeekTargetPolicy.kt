package com.yy.myuko.feature.videoplayer.player

import kotlin.math.abs

/**
 * The pending seek target shown in place of the engine's position until the engine lands on it.
 * A target lives [TTL_MS] at most; the clock does not run while playback is paused and restarts
 * when it resumes.
 */
internal object SeekTargetPolicy {
    /** How long a pending target may stand in for the engine's position. */
    const val TTL_MS = 5_000L

    /** The engine counts as on the target within this distance. */
    private const val LANDED_TOLERANCE_MS = 1_500L

    fun expired(sinceSeekMs: Long, ttlPaused: Boolean): Boolean = !ttlPaused && sinceSeekMs >= TTL_MS

    /** The seek time to keep: leaving a pause with a target pending restarts its clock at [nowMs]. */
    fun atMsOnResume(targetMs: Long, atMs: Long, wasPaused: Boolean, nowPaused: Boolean, nowMs: Long): Long =
        if (targetMs >= 0L && wasPaused && !nowPaused) nowMs else atMs

    /**
     * Where a new seek starts from: while the previous seek is still pending, its origin (a run of
     * seeks keeps the first origin), else the current position.
     */
    fun fromForNewSeek(previousTargetMs: Long, previousFromMs: Long, sincePreviousSeekMs: Long, currentPositionMs: Long): Long =
        if (previousTargetMs >= 0L && previousFromMs >= 0L && sincePreviousSeekMs < TTL_MS) previousFromMs else currentPositionMs

    /** The position to show: the target until the engine lands on it or the target expires. */
    fun reported(positionMs: Long, targetMs: Long, fromMs: Long, sinceSeekMs: Long, ttlPaused: Boolean): Long = when {
        targetMs < 0L || expired(sinceSeekMs, ttlPaused) -> positionMs
        abs(positionMs - targetMs) <= LANDED_TOLERANCE_MS -> positionMs
        else -> targetMs
    }
}
