package com.yy.myuko.core.ui.foundation.overlay

import androidx.compose.runtime.Composable

/**
 * Something drawn over the app by [OverlayHost].
 */
interface OverlayProvider {
    /** Providers with higher values draw above lower ones. */
    val zIndex: Int
        get() = 0

    /** When true, the host does not draw this provider while its frame is gated. */
    val deferWhileGated: Boolean
        get() = false

    @Composable
    fun Content()
}

/**
 * Counts the modal overlays and sheet covers on screen.
 */
object GlobalOverlayPresence {
    private val lock = Any()
    private var nextToken = 0
    private val tokens = HashSet<Int>()
    private var sheets = 0

    /** True while at least one modal overlay is registered. */
    val present: Boolean
        get() = synchronized(lock) { tokens.isNotEmpty() }

    /** Number of sheet covers on screen. */
    val sheetCount: Int
        get() = synchronized(lock) { sheets }

    /** Registers a modal overlay; pass the token to [exit]. */
    fun enter(): Int = synchronized(lock) { (++nextToken).also { tokens += it } }

    fun exit(token: Int) {
        synchronized(lock) { tokens -= token }
    }

    /** Registers a sheet cover and returns its layer, 1 for the lowest. */
    fun sheetEnter(): Int = synchronized(lock) { ++sheets }

    fun sheetExit(layer: Int) {
        synchronized(lock) { if (sheets > 0) sheets-- }
    }
}
