package com.yy.myuko.feature.videoplayer.player

/**
 * Holds at most one software-decode prewarm, keyed by the media URI it was built for. The replay
 * that follows takes it; anything else discards it through [onDiscard] and then [release].
 * A held prewarm outlives the one stop that precedes its replay; a second stop discards it.
 */
internal class SoftDecodePrewarmSlot<T : Any>(
    private val release: (T) -> Unit,
    private val onDiscard: (T, String) -> Unit,
) {
    private var held: T? = null
    private var stoppedWhileHeld = false

    /** The URI of the held prewarm; null when the slot is empty. */
    @Volatile
    var pendingUri: String? = null
        private set

    /** Holds [prewarm] for [uri]; a prewarm held before is discarded. */
    @Synchronized
    fun offer(uri: String, prewarm: T) {
        discard("replaced")
        held = prewarm
        pendingUri = uri
        stoppedWhileHeld = false
    }

    /**
     * Hands the held prewarm over when it was built for [uri] and [allowed]; the slot is then empty.
     * A prewarm for another URI is discarded; when not [allowed] the prewarm stays held.
     */
    @Synchronized
    fun take(uri: String, allowed: Boolean): T? {
        val prewarm = held ?: return null
        if (pendingUri != uri) {
            discard("uri_mismatch")
            return null
        }
        if (!allowed) return null
        held = null
        pendingUri = null
        stoppedWhileHeld = false
        return prewarm
    }

    /** Discards the held prewarm, if any, for [reason]. */
    @Synchronized
    fun discard(reason: String) {
        val prewarm = held ?: return
        held = null
        pendingUri = null
        stoppedWhileHeld = false
        onDiscard(prewarm, reason)
        release(prewarm)
    }

    /** Discards [prewarm] only while the slot still holds that very one. */
    @Synchronized
    fun discardIfHolding(prewarm: T, reason: String) {
        if (held === prewarm) discard(reason)
    }

    /** The player stopped: the first stop keeps the prewarm for its replay, a second one discards it. */
    @Synchronized
    fun onStop() {
        if (held == null) return
        if (stoppedWhileHeld) discard("stop") else stoppedWhileHeld = true
    }
}
