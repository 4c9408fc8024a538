/*
 * Bundles a banner header's colors: its policy, backdrop as a packed ARGB integer, overlay flag,
 * tone, and optional tab colors.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Any of the three tab colors may be null.
 */
@Immutable
data class BannerHeaderColors(
    val policy: BannerHeaderPolicy,
    val backdropArgb: Int,
    val overlaid: Boolean,
    val tone: BannerHeaderTone,
    val selectedTab: Color?,
    val unselectedTab: Color?,
    val tabUnderline: Color?,
)
