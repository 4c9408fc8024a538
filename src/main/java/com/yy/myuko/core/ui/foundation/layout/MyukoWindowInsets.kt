package com.yy.myuko.core.ui.foundation.layout

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable

/**
 * The window insets the app lays out against.
 */
object MyukoWindowInsets {
    val safeDrawing: WindowInsets
        @Composable @NonRestartableComposable get() = WindowInsets.safeDrawing

    val statusBars: WindowInsets
        @Composable @NonRestartableComposable get() = WindowInsets.statusBars

    /** Status bar insets even while the bars are hidden (the same as [statusBars] here). */
    val statusBarsIgnoringVisibility: WindowInsets
        @Composable @NonRestartableComposable get() = WindowInsets.statusBars

    val systemBars: WindowInsets
        @Composable @NonRestartableComposable get() = WindowInsets.systemBars

    @Composable
    @NonRestartableComposable
    fun forNavigationBar(): WindowInsets = WindowInsets.navigationBars
}
