package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.widgets.skeletonBlockColor

/**
 * Skeleton rows of a media list: a thumbnail block and two text bars a row, [rowCount] rows of
 * [rowHeight] spaced by [rowSpacing].
 */
@Composable
fun ListSkeletonRows(
    rowHeight: Dp,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 16.dp,
    thumbnailSize: DpSize = DpSize(rowHeight, rowHeight),
    thumbnailCornerRadius: Dp = 8.dp,
    rowSpacing: Dp = 12.dp,
    thumbnailTextSpacing: Dp = 12.dp,
    rowCount: Int = 6,
) {
    val block = skeletonBlockColor()
    Column(
        modifier = modifier.padding(horizontal = horizontalPadding, vertical = rowSpacing),
        verticalArrangement = Arrangement.spacedBy(rowSpacing),
    ) {
        repeat(rowCount) {
            Row(modifier = Modifier.fillMaxWidth().height(rowHeight)) {
                Column(
                    Modifier.size(thumbnailSize).clip(RoundedCornerShape(thumbnailCornerRadius)).background(block)
                ) {}
                Column(
                    modifier = Modifier.padding(start = thumbnailTextSpacing),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(4.dp)).background(block)) {}
                    Column(Modifier.width(96.dp).height(12.dp).clip(RoundedCornerShape(4.dp)).background(block)) {}
                }
            }
        }
    }
}
