package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The default is false, so covers are not retained unless an ancestor provides true.
 */
val LocalRetainShownCovers: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Covers that finished showing, kept for a return to their screen; cleared under memory pressure. */
class CoverReturnRetention {
    private val retained = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    fun clear() {
        retained.clear()
    }

    companion object {
        val process = CoverReturnRetention()
    }
}
