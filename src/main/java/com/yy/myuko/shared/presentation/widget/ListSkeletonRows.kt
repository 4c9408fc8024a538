/*
 * Draws a placeholder list as a fixed number of rows, each a thumbnail block beside two text bars.
 * All rows use one skeleton colour, and the column clips to its bounds, so rows past the visible
 * height are cut off rather than counted.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.widgets.skeletonBlockColor

/** 列表骨架：若干行「缩略图块 + 两行文字块」，行数按可见高度截断。 */
@Composable
fun ListSkeletonRows(
    rowHeight: Dp,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 0.dp,
    thumbnailSize: DpSize = DpSize(rowHeight, rowHeight),
    thumbnailCornerRadius: Dp = 0.dp,
    rowSpacing: Dp = 0.dp,
    thumbnailTextSpacing: Dp = 0.dp,
    rowCount: Int = 10,
) {
    // A single colour is read once and shared by every block.
    val color = skeletonBlockColor()
    // clipToBounds comes before the horizontal padding, so blocks are clipped at the outer edge of
    // the column.
    Column(
        modifier = modifier.clipToBounds().padding(horizontal = horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(rowSpacing),
    ) {
        // rowCount is not compared with the available height: ten rows are composed even when only
        // three fit.
        repeat(rowCount) {
            Row(
                modifier = Modifier.fillMaxWidth().height(rowHeight),
                horizontalArrangement = Arrangement.spacedBy(thumbnailTextSpacing),
            ) {
                // By default the thumbnail is a square rowHeight on each side.
                Box(Modifier.size(thumbnailSize).background(color, RoundedCornerShape(thumbnailCornerRadius)))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two bars take 80% and 50% of the width left beside the thumbnail, which
                    // makes them read as a title and a shorter subtitle.
                    Box(Modifier.fillMaxWidth(0.8f).height(16.dp).background(color, RoundedCornerShape(4.dp)))
                    Box(Modifier.fillMaxWidth(0.5f).height(12.dp).background(color, RoundedCornerShape(4.dp)))
                }
            }
        }
    }
}
