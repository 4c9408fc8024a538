/*
 * Bundles banner height and image width with a private mode, which still affects equality.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.ui.unit.Dp

internal data class ImmersiveBannerFrame(
    private val mode: ImmersiveBannerMode,
    val height: Dp,
    val imageWidth: Dp,
)
