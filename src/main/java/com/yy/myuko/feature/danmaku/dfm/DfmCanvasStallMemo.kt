package com.yy.myuko.feature.danmaku.dfm

/**
 * Persisted stall memory for the canvas mode.
 *
 *  - [STALL_THRESHOLD] stalls mark canvas as stalled ([isStalled]).
 *  - Once [PROBE_CAPACITY_WINDOW_MS] has passed since the last stall, the memo is probing
 *    ([isProbing]) and one probe can be taken ([takeProbing]) until the next stall.
 *  - A saved record from another app version, or whose last stall is older than
 *    [MEMO_TTL_MS] (or unknown), is discarded and cleared; [takeResetReason] reports why.
 *
 * Persistence is injected as a read/write pair; failures of either are ignored.
 */
class DfmCanvasStallMemo(
    private val readSaved: () -> Saved?,
    private val writeSaved: (Saved) -> Unit,
    private val appVersion: String,
    private val nowMillis: () -> Long,
) {
    data class Saved(
        val count: Int,
        val appVersion: String?,
        val lastStallAtMillis: Long?,
    )

    /** Stall count; `null` until first loaded from the saved record. */
    @Volatile private var cachedCount: Int? = null

    @Volatile private var lastStallAtMillis: Long? = null

    /** Whether the probe of the current window has already been handed out. */
    @Volatile private var probeTaken: Boolean = false

    /** One-shot explanation of the last reset. */
    @Volatile private var resetReason: String? = null

    private fun current(): Int {
        cachedCount?.let { return it }
        val loaded = load()
        cachedCount = loaded
        return loaded
    }

    private fun load(): Int {
        // A failed read or a missing record counts as zero stalls and sets no reset reason.
        val saved = runCatching { readSaved() }.getOrNull() ?: return 0
        if (saved.count <= 0) return 0
        val bad = when {
            saved.appVersion != appVersion -> "version"
            // An elapsed time outside 0..TTL, including a negative one from a clock moved back,
            // counts as expired.
            saved.lastStallAtMillis == null ||
                nowMillis() - saved.lastStallAtMillis !in 0L..MEMO_TTL_MS -> "expired"
            else -> null
        }
        if (bad != null) {
            resetReason = bad
            // Clears the stored record so that later loads skip it.
            runCatching { writeSaved(Saved(0, appVersion, null)) }
            return 0
        }
        lastStallAtMillis = saved.lastStallAtMillis
        return saved.count
    }

    /**
     * No known last stall means no probe is due.
     */
    private val retryDue: Boolean
        get() = lastStallAtMillis?.let { nowMillis() - it >= PROBE_CAPACITY_WINDOW_MS } ?: false

    /**
     * Stalled and probing exclude each other, and both are false below the threshold.
     */
    fun isStalled(): Boolean = current() >= STALL_THRESHOLD && !retryDue

    fun isProbing(): Boolean = current() >= STALL_THRESHOLD && retryDue

    /** Hands out the probe at most once while probing; later calls return false. */
    fun takeProbing(): Boolean {
        if (!probeTaken && isProbing()) {
            probeTaken = true
            return true
        }
        return false
    }

    /** Records one stall and returns whether the count is now at or above [STALL_THRESHOLD]. */
    fun recordStall(): Boolean {
        // current() loads first, so a discarded record makes the count restart at 1.
        val newCount = current() + 1
        val now = nowMillis()
        cachedCount = newCount
        lastStallAtMillis = now
        // A new stall re-arms the probe for the next window.
        probeTaken = false
        runCatching { writeSaved(Saved(newCount, appVersion, now)) }
        return newCount >= STALL_THRESHOLD
    }

    fun reset() {
        cachedCount = 0
        lastStallAtMillis = null
        resetReason = "debug"
        runCatching { writeSaved(Saved(0, appVersion, null)) }
    }

    /** One-shot: returns and clears the last reset's reason label, or null if none is held. */
    fun takeResetReason(): String? {
        val reason = resetReason
        resetReason = null
        return reason
    }

    companion object {
        /**
         * Seven days.
         */
        private const val MEMO_TTL_MS: Long = 7L * 24 * 60 * 60 * 1000
        /** Stall count at which canvas is considered stalled. */
        private const val STALL_THRESHOLD: Int = 2
        /** Time after the last stall before a probe is due. */
        private const val PROBE_CAPACITY_WINDOW_MS: Long = 60 * 60 * 1000
    }
}
