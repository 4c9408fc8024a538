package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.ui.unit.Dp

/**
 * 错误卡片的布局尺度。
 */
data class ErrorPanelMetrics(
    val blockGap: Dp,
    val pillWidth: Dp,
    val pillHeight: Dp,
    val pillGap: Dp,
    val textExtraPadding: Dp,
    val maxLines: Int,
    val showFooter: Boolean,
    val twoPills: Boolean,
    val stackPills: Boolean,
    val singlePill: Boolean,
)
