package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * Debug switch that makes a remote playback fail as if its codec were unsupported, to try the
 * decode recovery by hand. It is set per user id in [TARGETS]; the list is empty, so no playback
 * is ever injected unless a debug build fills it.
 */
internal object CodecUnsupportedDebug {
    /** Inject for [qualityCode] (any quality when null), after [delaySeconds] of playing when set. */
    data class Target(val qualityCode: String?, val delaySeconds: Int?)

    /** Injection armed for one playback generation; [fired] once it was decided to inject. */
    data class Arming(val playbackGeneration: Long, val fired: Boolean = false)

    /**
     * Playing time counted for one playback generation: it runs while the player plays with
     * buffer ahead and stops while paused.
     */
    data class DelayClock(
        val playbackGeneration: Long = -1L,
        val playedMs: Long = 0L,
        val lastPlayingAtMs: Long? = null,
    ) {
        /** The clock after this event, and whether [delaySeconds] of playing have passed. */
        fun observe(
            playbackGeneration: Long,
            eventPlaying: Boolean,
            nowMs: Long,
            delaySeconds: Int,
            bufferAheadMs: Long?,
            eventPaused: Boolean,
        ): Pair<DelayClock, Boolean> {
            val base = if (playbackGeneration == this.playbackGeneration) this else DelayClock(playbackGeneration)
            val since = base.lastPlayingAtMs
            val played = base.playedMs + if (since != null) (nowMs - since).coerceAtLeast(0L) else 0L
            val running = eventPlaying && !eventPaused && (bufferAheadMs == null || bufferAheadMs > 0L)
            val next = base.copy(playedMs = played, lastPlayingAtMs = if (running) nowMs else null)
            return next to (played >= delaySeconds * 1_000L)
        }
    }

    private val TARGETS: Map<String, Target> = emptyMap()

    /** The injection set for [userId] when it applies to [qualityCode]; null when none. */
    fun target(userId: String, qualityCode: String): Target? =
        TARGETS[userId]?.takeIf { it.qualityCode == null || it.qualityCode.equals(qualityCode, ignoreCase = true) }

    /**
     * Injects at most once per playback generation, on the first event in a playback state while
     * [enabled]. Returns the arming to keep and whether to inject now.
     */
    fun decide(
        arming: Arming?,
        playbackGeneration: Long,
        enabled: Boolean,
        isPlaybackActivityState: Boolean,
    ): Pair<Arming?, Boolean> {
        if (!enabled) return null to false
        val current = arming?.takeIf { it.playbackGeneration == playbackGeneration } ?: Arming(playbackGeneration)
        if (current.fired || !isPlaybackActivityState) return current to false
        return current.copy(fired = true) to true
    }
}
