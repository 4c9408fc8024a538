package com.yy.myuko.feature.videoplayer.player

import androidx.compose.runtime.internal.StabilityInferred

/** The fallback engine chosen, the reason, and the source it applies to. */
@StabilityInferred(parameters = 1)
internal data class EngineFallbackPin<E : Any>(
    val engine: E,
    val reason: String,
    val sourceKey: String?,
)
