package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * 搜索栏配色：背景色（可空）与前景色。
 */
@Immutable
data class BannerSearchBoxColors(
    val background: Color?,
    val content: Color,
)
