/*
 * Callers branch on the two data-class cases of this sealed type, each holding only Dp values that
 * are compared structurally.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.ui.unit.Dp

/**
 * 简介抽屉的位置。
 *  - Bottom：底栏样式；anchorTop = 抽屉顶部 y（dp），viewportHeight = 视口高度。
 *  - End：全屏右栏样式；width = 抽屉宽度（dp）。
 */
sealed interface DescriptionSheetPlacement {
    data class Bottom(val anchorTop: Dp, val viewportHeight: Dp) : DescriptionSheetPlacement
    data class End(val width: Dp) : DescriptionSheetPlacement
}
