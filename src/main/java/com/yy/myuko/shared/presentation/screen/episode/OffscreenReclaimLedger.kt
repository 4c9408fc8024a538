package com.yy.myuko.shared.presentation.screen.episode

/**
 * The ledger holds at most one reclaim record and one in-flight reopen tag.
 */
internal class OffscreenReclaimLedger {
    var current: OffscreenReclaim? = null
        private set

    /** 已排定回开的档名，供 consumeReopenInFlight 消费一次。 */
    private var reopenInFlightTag: String? = null

    fun clearReopenInFlight() {
        reopenInFlightTag = null
    }

    /**
     * This succeeds once per armed tag, and a null tag never matches.
     */
    fun consumeReopenInFlight(tag: String?): Boolean {
        if (tag == null || reopenInFlightTag != tag) return false
        reopenInFlightTag = null
        return true
    }

    fun drop() {
        current = null
        reopenInFlightTag = null
    }

    fun record(
        tag: String,
        reason: String,
        fromPlayer: Boolean,
        playerMs: Long?,
        states: Long?,
        freeze: Long?,
    ): OffscreenReclaim {
        // A new reclaim cancels any pending reopen marker.
        reopenInFlightTag = null
        // An earlier record's position is passed on only when it has the same tag.
        val r = OffscreenReclaim(
            tag = tag,
            positionMs = offscreenReclaimPositionMs(
                fromPlayer = fromPlayer,
                playerMs = playerMs,
                positions = states,
                reclaimPositionMs = current?.takeIf { it.tag == tag }?.positionMs,
                freezeMs = freeze,
            ),
            reason = reason,
        )
        current = r
        return r
    }

    /** 取出记录用于回开（取后即清）；得到位置时记下 tag 为在途回开档。 */
    fun takeForReopen(
        playerCode: String?,
        tag: String?,
    ): Long? {
        val r = current ?: return null
        // The record is cleared before the position is computed, so even a null result consumes
        // it.
        current = null
        val ms = offscreenReclaimReopenPositionMs(r, playerCode, tag)
        // The tag is armed only when a position came back, and a null tag arms nothing consumable.
        if (ms != null) reopenInFlightTag = tag
        return ms
    }
}

/**
 * The position a reclaim keeps: the player's own when it was read from the player, else the state's
 * position, else an earlier reclaim's of the same tag, else the frozen frame's; 0 when none is known.
 */
internal fun offscreenReclaimPositionMs(
    fromPlayer: Boolean,
    playerMs: Long?,
    positions: Long?,
    reclaimPositionMs: Long?,
    freezeMs: Long?,
): Long =
    (if (fromPlayer) playerMs?.takeIf { it > 0L } else null)
        ?: positions?.takeIf { it > 0L }
        ?: reclaimPositionMs?.takeIf { it > 0L }
        ?: freezeMs?.takeIf { it > 0L }
        ?: 0L

/** Where a reopen of [tag] resumes: the reclaim's position when it belongs to that tag; null otherwise. */
internal fun offscreenReclaimReopenPositionMs(
    reclaim: OffscreenReclaim,
    playerCode: String?,
    tag: String?,
): Long? {
    if (tag == null || reclaim.tag != tag) return null
    return reclaim.positionMs.takeIf { it > 0L }
}
