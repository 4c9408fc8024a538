package com.yy.myuko.feature.videoplayer.player

/**
 * Reject upstream block GETs with an HTTP error status from block `fromBlock` on.
 *
 * Syntax: `fromBlock` or `fromBlock,statusCode`. `fromBlock` must be >= 0;
 * `statusCode` must be in 400..599 and defaults to 403. Returns null when
 * unset or malformed; a bad value never throws.
 */
data class DebugRejectInject(
    private val fromBlock: Long,
    private val statusCode: Int,
) {
    companion object {
        fun parse(raw: String?): DebugRejectInject? {
            val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val parts = trimmed.split(',')
            if (parts.size !in 1..2) return null

            val fromBlock = parts[0].trim().toLongOrNull()?.takeIf { it >= 0 } ?: return null
            val statusCode = parts.getOrNull(1)?.trim()
                ?.let { token -> token.toIntOrNull()?.takeIf { it in 400..599 } ?: return null }
                ?: 403

            return DebugRejectInject(fromBlock = fromBlock, statusCode = statusCode)
        }
    }
}
