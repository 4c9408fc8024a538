/*
 * Draws one horizontally scrolling row of text labels for the film filter. The selection lives
 * with the caller, who passes in the selected index and receives the tapped index back.
 */
package com.yy.myuko.shared.presentation.screen.film.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * One row of the film filter: the labels side by side, scrolling sideways, the one at
 * [selectedIndex] highlighted; a tap reports the tapped index through [onSelect]. No labels, no row.
 */
@Composable
fun FilterRow(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before LazyRow means an empty label list takes no space, not even the horizontal
    // content padding.
    if (labels.isEmpty()) return
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
    ) {
        // Items are identified by position, so the selection is an index: a selectedIndex out of
        // range, such as -1, highlights no label.
        itemsIndexed(labels) { index, label ->
            val selected = index == selectedIndex
            // The selected label gets a brand background at 10% alpha and brand text, and the rest
            // get a transparent background and secondary text. Background comes before padding, so
            // the tint covers the padded area, and clickable also sits before padding, so taps on
            // the padding count.
            Text(
                text = label,
                modifier = Modifier
                    .background(
                        color = if (selected) MyukoTheme.colorScheme.brandColor.copy(alpha = 0.1f) else Color.Transparent,
                        shape = MyukoTheme.shapes.small,
                    )
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = { onSelect(index) },
                    )
                    .padding(horizontal = MyukoTheme.paddings.medium, vertical = 4.dp),
                style = MyukoTheme.typography.bodySmall,
                color = if (selected) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorSecondary,
            )
        }
    }
}
