package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.ui.unit.Density

/**
 * Wraps [delegate] and reports empty ahead/behind cache windows until [gateOpen] returns true.
 * By default the gate follows the home splash and first-screen prefetch gates.
 */
internal class SplashGatedCacheWindow(
    private val delegate: LazyLayoutCacheWindow,
    private val gateOpen: () -> Boolean = {
        isHomePrefetchWindowOpen(
            splashGateOpen = HomeSplashPrefetchGate.isOpen(),
            firstScreenSettled = HomeFirstScreenPrefetchGate.isOpen(),
        )
    },
) : LazyLayoutCacheWindow {
    // The gate is checked on every call, so prefetch resumes once it opens without rebuilding; 0
    // means nothing is cached.
    override fun Density.calculateAheadWindow(viewport: Int): Int =
        if (gateOpen()) with(delegate) { calculateAheadWindow(viewport) } else 0

    override fun Density.calculateBehindWindow(viewport: Int): Int =
        if (gateOpen()) with(delegate) { calculateBehindWindow(viewport) } else 0
}
