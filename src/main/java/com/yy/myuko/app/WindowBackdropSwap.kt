package com.yy.myuko.app

import android.graphics.drawable.Drawable
import com.yy.myuko.shared.presentation.screen.main.HomeWindowBackdropSpec

/**
 * Swaps the window background for the home backdrop while the activity is stopped (so the task
 * snapshot and the return animation show the home colors, not the launch background), and puts
 * the previous background back after the first frame following a start.
 */
class WindowBackdropSwap(
    private val spec: () -> HomeWindowBackdropSpec?,
    private val applyWindowBackground: (HomeWindowBackdropSpec) -> Drawable?,
    private val restoreBackground: (Drawable?) -> Unit,
    private val log: (String) -> Unit,
    private val logError: (String) -> Unit,
) {
    private var previous: Drawable? = null

    /** True while the backdrop stands in for the window background. */
    var applied: Boolean = false
        private set

    fun onStop() {
        if (applied) return
        val current = runCatching(spec).getOrNull() ?: return
        runCatching {
            previous = applyWindowBackground(current)
            applied = true
            log("backdrop applied")
        }.onFailure { logError("backdrop apply failed: $it") }
    }

    fun onFirstFrame() = restore("first_frame")

    /** The backdrop was laid out for the old configuration. */
    fun onConfigurationChanged() = restore("configuration")

    private fun restore(reason: String) {
        if (!applied) return
        applied = false
        runCatching { restoreBackground(previous) }.onFailure { logError("backdrop restore failed: $it") }
        previous = null
        log("backdrop restored reason=$reason")
    }
}
