package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * optionStart defaults to labelWidth plus SEND_PANEL_MIN_GAP and does not include insetStart.
 */
@Immutable
data class SendPanelRowMetrics(
    val labelWidth: Dp,
    val lineHeight: Dp,
    val insetStart: Dp = 0.dp,
    val optionStart: Dp = SEND_PANEL_MIN_GAP + labelWidth,
)
