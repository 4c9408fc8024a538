/*
 * Bundles the background, content and description colors of the cast switching toast.
 */
package com.yy.myuko.shared.presentation.screen.cast

import androidx.compose.ui.graphics.Color

data class CastSwitchingToastColors(
    val background: Color,
    val content: Color,
    val description: Color,
)
