package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

@Stable
class ImageIdleRefetchSignal {
    var generation: Int by mutableIntStateOf(0)
        private set

    /**
     * Each bump writes snapshot state, so composables reading generation recompose. Past
     * Int.MAX_VALUE the count wraps to a negative value.
     */
    fun bump() {
        generation = generation + 1
    }
}

/** The idle refetch signal of the scrolling content; null where none is provided. */
val LocalImageIdleRefetchSignal = staticCompositionLocalOf<ImageIdleRefetchSignal?> { null }
