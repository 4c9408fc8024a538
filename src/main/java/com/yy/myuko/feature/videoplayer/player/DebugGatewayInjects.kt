package com.yy.myuko.feature.videoplayer.player

/**
 * Debug only: holds the gateway's tail (moov) fetch back by [delayMs], as a cold tail would be.
 *
 * Syntax: `delayMs`, clamped to 0..30000. Unset, malformed or zero returns null; a bad value never
 * throws.
 */
data class DebugTailColdInject(val delayMs: Long) {
    companion object {
        fun parse(raw: String?): DebugTailColdInject? {
            val delayMs = raw?.trim()?.toLongOrNull()?.coerceIn(0L, 30_000L) ?: return null
            return if (delayMs > 0L) DebugTailColdInject(delayMs) else null
        }
    }
}

/**
 * Debug only: makes the gateway's segment reads trickle at [kibPerSec] from segment [fromSegment] on.
 *
 * Syntax: `kibPerSec` or `kibPerSec,fromSegment`. `kibPerSec` must be >= 1, `fromSegment` >= 0
 * (default 0). Unset or malformed returns null; a bad value never throws.
 */
data class DebugTrickleInject(val kibPerSec: Long, val fromSegment: Int) {
    fun matches(segmentIndex: Int?): Boolean = segmentIndex != null && segmentIndex >= fromSegment

    companion object {
        fun parse(raw: String?): DebugTrickleInject? {
            val parts = raw?.trim()?.takeIf { it.isNotEmpty() }?.split(',') ?: return null
            if (parts.size !in 1..2) return null
            val kibPerSec = parts[0].trim().toLongOrNull()?.takeIf { it >= 1L } ?: return null
            val fromSegment = parts.getOrNull(1)?.trim()
                ?.let { token -> token.toIntOrNull()?.takeIf { it >= 0 } ?: return null }
                ?: 0
            return DebugTrickleInject(kibPerSec, fromSegment)
        }
    }
}
