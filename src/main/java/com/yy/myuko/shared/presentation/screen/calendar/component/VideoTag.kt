/*
 * Draws a short text label as a small chip. A Box fills the secondary page background in the small
 * theme shape, pads it, and centers a single Text inside.
 */
package com.yy.myuko.shared.presentation.screen.calendar.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.provider.ProvideTextStyleContentColor
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

@Composable
fun VideoTag(tag: String) {
    // The background comes before the padding in the modifier chain, so the fill covers the padded
    // area as well. Swapping the two would leave the padding unpainted.
    Box(
        modifier =
            Modifier
                .background(
                    color = MyukoTheme.colorScheme.bgColorSecondaryPage,
                    shape = MyukoTheme.shapes.small,
                ).padding(
                    horizontal = MyukoTheme.paddings.extraSmall,
                    vertical = 2.dp,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Text sets no style or color of its own, so how it looks depends entirely on what this
        // wrapper supplies.
        ProvideTextStyleContentColor(
            value = MyukoTheme.typography.labelMedium,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
        ) {
            Text(text = tag)
        }
    }
}
