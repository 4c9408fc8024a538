package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import com.yy.myuko.business.skins.ui.rememberSkinsBackgroundColor
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * 首页页面底色。
 *
 * 由 [rememberSkinsBackgroundColor] 提供：皮肤配置中 home 的 background，
 * 以主题的 `bgColorPage` 作为默认色。
 */
@Composable
fun rememberHomePageColor(): Color {
    val defaultColor = MyukoTheme.colorScheme.bgColorPage
    return rememberSkinsBackgroundColor(defaultColor) { it.home.background }
}

/**
 * 首页顶部区域的背景遮罩。
 *
 * [scrimAlpha] 是透明度系数的 getter，与 [color] 自身的 alpha 相乘，仅在 draw phase 被读取。
 */
fun Modifier.homeHeaderScrim(
    color: Color,
    scrimAlpha: () -> Float,
): Modifier = drawBehind {
    // Alpha multiplies, e.g. 0.8 × 0.5 = 0.4. Calling scrimAlpha inside drawBehind confines its
    // changes to redraws, without recomposition or relayout.
    drawRect(color.copy(alpha = color.alpha * scrimAlpha()))
}
