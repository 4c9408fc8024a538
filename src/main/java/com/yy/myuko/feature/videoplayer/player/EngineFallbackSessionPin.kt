package com.yy.myuko.feature.videoplayer.player

import android.os.SystemClock

/**
 * The fallback engine pinned for this process: once a fallback engine has been confirmed by enough
 * rendered plays, later plays start on it. A pin lasts [ttlMs]; [checkExpiry] releases an old one.
 * Votes for a candidate are kept here too, so every player of the process counts toward one pin.
 */
internal class EngineFallbackSessionPin<E : Any>(
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
) {
    @Volatile
    var current: EngineFallbackPin<E>? = null
        private set

    private var pinnedAtMs = 0L
    private var lastExpiry: EngineFallbackPinExpiry<E>? = null
    private var voteCandidate: EngineFallbackPin<E>? = null
    private var votes = 0

    @Synchronized
    fun pin(pin: EngineFallbackPin<E>) {
        current = pin
        pinnedAtMs = nowMs()
        lastExpiry = null
    }

    /** How long the current pin has held; null without one. */
    @Synchronized
    fun pinnedForMs(): Long? = if (current != null) (nowMs() - pinnedAtMs).coerceAtLeast(0L) else null

    /** Releases a pin older than the TTL and returns its expiry; null when none ran out. */
    @Synchronized
    fun checkExpiry(): EngineFallbackPinExpiry<E>? {
        val pin = current ?: return null
        val heldMs = nowMs() - pinnedAtMs
        if (heldMs < ttlMs) return null
        current = null
        val expiry = EngineFallbackPinExpiry(pin, heldMs)
        lastExpiry = expiry
        return expiry
    }

    /** The last expiry, once: a fallback right after an expiry reads it, later ones do not. */
    @Synchronized
    fun takeExpiryForFallback(): EngineFallbackPinExpiry<E>? {
        val expiry = lastExpiry
        lastExpiry = null
        return expiry
    }

    /** Counts one vote for [candidate] (a different candidate starts again at one). */
    @Synchronized
    fun vote(candidate: EngineFallbackPin<E>): Int {
        if (voteCandidate != candidate) {
            voteCandidate = candidate
            votes = 0
        }
        votes++
        return votes
    }

    /** Drops the votes and returns how many there were. */
    @Synchronized
    fun clearVotes(): Int {
        val cleared = votes
        votes = 0
        voteCandidate = null
        return cleared
    }

    companion object {
        const val DEFAULT_TTL_MS = 30 * 60_000L
    }
}
