package com.yy.myuko.feature.videoplayer.player

import androidx.compose.runtime.internal.StabilityInferred

/** A fallback pin together with how long it has been held. */
@StabilityInferred(parameters = 1)
internal data class EngineFallbackPinExpiry<E : Any>(
    val pin: EngineFallbackPin<E>,
    val pinnedForMs: Long,
)
