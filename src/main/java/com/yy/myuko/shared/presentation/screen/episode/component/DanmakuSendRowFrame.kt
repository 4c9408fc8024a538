package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * One row of the danmaku send panel: [title] in the label column of [metrics], vertically centred
 * in the first [height] of the row, and [content] from the options start on.
 */
@Composable
internal fun DanmakuSendRowFrame(
    title: String,
    metrics: SendPanelRowMetrics,
    modifier: Modifier = Modifier,
    height: Dp = metrics.lineHeight,
    content: @Composable () -> Unit,
) {
    Box(modifier.fillMaxWidth().padding(start = metrics.insetStart)) {
        Box(Modifier.width(metrics.labelWidth).height(height), contentAlignment = Alignment.CenterStart) {
            Text(
                text = title,
                style = MyukoTheme.typography.bodyMedium,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                maxLines = 1,
                softWrap = false,
            )
        }
        Box(Modifier.padding(start = metrics.optionStart)) { content() }
    }
}
