package com.yy.myuko.feature.videoplayer.player

/**
 * Inject latency and/or a read-rate cap into every Nth upstream block GET.
 *
 * Syntax: `everyBlocks,delayMs` (add a fixed delay) or `everyBlocks,delayMs,kibPerSec`
 * (also cap the read rate to `kibPerSec`).
 *
 * `everyBlocks` must be >= 1. `delayMs` is clamped to 0..30000. `kibPerSec` defaults
 * to 0 (uncapped, delay-only); negative values are treated as 0. An empty/blank or
 * malformed string (non-numeric field, non-positive `everyBlocks`, or not 2..3 fields),
 * or one with neither a positive delay nor a positive rate, returns null — a bad debug
 * value never throws.
 */
data class DebugSlowInject(
    private val everyBlocks: Int,
    private val delayMs: Long,
    val kibPerSec: Long,
) {
    /** The delay for the [blockIndex]-th block (counted from 0): [delayMs] on every Nth, else 0. */
    fun delayMsFor(blockIndex: Int): Long = if (blockIndex % everyBlocks == 0) delayMs else 0L

    companion object {
        fun parse(raw: String?): DebugSlowInject? {
            val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val parts = trimmed.split(',')
            if (parts.size !in 2..3) return null

            val everyBlocks = parts[0].trim().toIntOrNull()?.takeIf { it >= 1 } ?: return null
            val delayMs = parts[1].trim().toLongOrNull()?.coerceIn(0L, 30_000L) ?: return null
            val kibPerSec = parts.getOrNull(2)?.trim()?.let { token ->
                token.toLongOrNull() ?: return null
            } ?: 0L

            if (delayMs <= 0L && kibPerSec <= 0L) return null

            return DebugSlowInject(
                everyBlocks = everyBlocks,
                delayMs = delayMs,
                kibPerSec = kibPerSec.coerceAtLeast(0L),
            )
        }
    }
}
