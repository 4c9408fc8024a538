package com.yy.myuko.feature.videoplayer.player

import kotlin.math.abs

/**
 * When a resume position is known before playback starts, the player seeks there early (at
 * prepare, or as the start position) instead of waiting for the caller's seek; the caller's seek
 * to the same place then reuses it.
 */
internal object EarlyResumeSeekPolicy {
    /** How far the caller's target may lie from the early seek and still reuse it. */
    const val REUSE_TOLERANCE_MS = 1_000L

    enum class Reuse {
        /** The early seek landed on the target: nothing to do. */
        CONFIRMED,

        /** The early seek goes to the target but has not landed yet: wait for it. */
        AWAIT_LANDING,

        /** The early seek does not serve this target: seek anew. */
        SEEK,
    }

    private fun allowedAt(allowed: ((Long) -> Boolean)?, durationMs: Long): Boolean =
        allowed == null || durationMs <= 0L || allowed(durationMs)

    /**
     * Start position of a switched source: the hint's position when the hint is for [sourceUri], a
     * switch really changes the source (or forces software decode), and the duration allows it.
     */
    fun switchSeekAtStartMs(
        canForceSoftwareDecode: Boolean,
        hintSourceUri: String?,
        hintPositionMs: Long,
        sourceUri: String,
        lastStartedSourceUri: String?,
        durationMs: Long,
        pendingAllowed: ((Long) -> Boolean)?,
    ): Long? {
        if (hintSourceUri != sourceUri || hintPositionMs <= 0L) return null
        if (sourceUri == lastStartedSourceUri && !canForceSoftwareDecode) return null
        if (!allowedAt(pendingAllowed, durationMs)) return null
        return hintPositionMs
    }

    /**
     * Start position of a first play: the hint's position when the play has no start position of
     * its own, the hint is for this source (or its gateway serves it) and the duration allows it.
     */
    fun firstPlaySeekAtStartMs(
        decisionQualityLabel: String,
        decisionPositionMs: Long,
        requestSourceUri: String,
        startPositionMs: Long,
        gatewayServesSource: Boolean,
        durationHintMs: Long,
        pendingAllowed: ((Long) -> Boolean)?,
    ): Long? {
        if (startPositionMs > 0L || decisionPositionMs <= 0L) return null
        if (decisionQualityLabel != requestSourceUri && !gatewayServesSource) return null
        if (!allowedAt(pendingAllowed, durationHintMs)) return null
        return decisionPositionMs
    }

    /**
     * Whether to seek to the resume hint now: there is one, no frame has rendered, the user has not
     * sought since the play began, and the known duration allows it.
     */
    fun shouldSeekEarly(
        hintMs: Long,
        firstFrameRendered: Boolean,
        generationAtPlay: Long,
        generationNow: Long,
        durationMs: Long,
        allowed: (Long) -> Boolean,
    ): Boolean =
        hintMs > 0L && !firstFrameRendered && generationAtPlay == generationNow &&
            durationMs > 0L && allowed(durationMs)

    /** Whether the caller's seek to [targetMs] can reuse the early seek. */
    fun reuse(
        earlyTargetMs: Long?,
        earlyGeneration: Long,
        earlyLanded: Boolean,
        targetMs: Long,
        generationNow: Long,
        accurateSeek: Boolean,
        earlyAccurate: Boolean,
    ): Reuse {
        if (earlyTargetMs == null || earlyGeneration != generationNow) return Reuse.SEEK
        if (abs(earlyTargetMs - targetMs) > REUSE_TOLERANCE_MS) return Reuse.SEEK
        if (accurateSeek && !earlyAccurate) return Reuse.SEEK
        return if (earlyLanded) Reuse.CONFIRMED else Reuse.AWAIT_LANDING
    }

    /** What a processed seek means for a watched early seek. */
    enum class Landing {
        /** A newer seek superseded it, or it is given up: stop watching and release the hold. */
        DROP,

        /** Not settled yet: keep watching. */
        WAIT,

        /** The seek at start missed its target: issue the second jump. */
        RESEEK,

        /** It landed on the target. */
        LANDED,
    }

    /** How far a loose landing may lie from the target (keyframe seeks land before it). */
    const val LOOSE_LANDING_TOLERANCE_MS = 10_000L

    /**
     * IJK may ignore a seek at start or land an accurate seek on a keyframe, so before the second
     * jump its landings are checked strictly.
     */
    fun strictLanding(seekAtStart: Boolean, accurate: Boolean, reseekIssued: Boolean, ijk: Boolean): Boolean =
        ijk && !reseekIssued && (seekAtStart || accurate)

    /** Whether [landedMs] counts as reaching [targetMs]. */
    fun landingConfirmed(targetMs: Long, landedMs: Long, strict: Boolean): Boolean =
        abs(landedMs - targetMs) <= if (strict) REUSE_TOLERANCE_MS else LOOSE_LANDING_TOLERANCE_MS

    fun onLanding(
        seekAtStart: Boolean,
        generationGuardOk: Boolean,
        landingConfirmed: Boolean,
        reseekIssued: Boolean,
        holdActive: Boolean,
    ): Landing = when {
        !generationGuardOk -> Landing.DROP
        // While the fallback guard holds or drains stale events, this event may be stale.
        holdActive -> Landing.WAIT
        landingConfirmed -> Landing.LANDED
        seekAtStart && !reseekIssued -> Landing.RESEEK
        // The second jump missed as well: give up rather than hold the picture.
        reseekIssued -> Landing.DROP
        else -> Landing.WAIT
    }
}
