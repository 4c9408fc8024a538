/*
 * Draws a ranked film's number over a flag icon, with the text 2 dp below the flag's top edge, and
 * draws nothing when the rank is null.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.dynamic.main.RankFlag
import com.yy.myuko.shared.presentation.widget.SingleText

/** The rank flag in a ranked film's corner with the [rank] on it; nothing without a rank. */
@Composable
fun RankFlagBadge(rank: Int?, modifier: Modifier = Modifier) {
    if (rank == null) return
    // Both children sit at the top centre, and the text, drawn later, lies over the image.
    Box(modifier, contentAlignment = Alignment.TopCenter) {
        // Has no content description; the rank text beside it carries the meaning.
        Image(AppIcons.RankFlag(), contentDescription = null)
        SingleText(
            rank.toString(),
            Modifier.padding(top = 2.dp),
            color = Color.White,
            style = MyukoTheme.typography.labelSmall,
        )
    }
}
