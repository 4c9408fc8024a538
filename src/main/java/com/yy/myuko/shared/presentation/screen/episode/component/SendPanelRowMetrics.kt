package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** Least gap between a send-panel row's label and its options. */
val SEND_PANEL_MIN_GAP: Dp = 12.dp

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

/** Metrics for rows whose labels are [labels]: the label column is as wide as the widest one. */
@Composable
fun rememberSendPanelRowMetrics(labels: List<String>): SendPanelRowMetrics {
    val measurer = rememberTextMeasurer()
    val style = MyukoTheme.typography.bodyMedium
    val density = LocalDensity.current
    return remember(labels, style, density) {
        val results = labels.map { measurer.measure(it, style) }
        with(density) {
            SendPanelRowMetrics(
                labelWidth = (results.maxOfOrNull { it.size.width } ?: 0).toDp(),
                lineHeight = (results.maxOfOrNull { it.size.height } ?: 0).toDp(),
            )
        }
    }
}
