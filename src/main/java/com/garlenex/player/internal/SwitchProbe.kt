package com.garlenex.player.internal

/** Bytes to read before judging a quality switch: [minBytes] at least, [maxBytes] at most. */
internal data class SwitchProbe(
    val minBytes: Long,
    val maxBytes: Long,
)
