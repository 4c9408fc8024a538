/*
 * Renders a wrapping row of ranking tab chips, one per item, and highlights the chip whose
 * position equals selectedIndex. Chips keep no selection state: a click only reports its index and
 * item through onEvent, so the caller must update selectedIndex for the highlight to move.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.universalButtonColors

@Composable
fun RankTabs(
    selectedIndex: Int,
    items: List<RankTabsUiItem>,
    onEvent: (RankTabsEvent) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        // Selection is matched by list position, not by item value, so a selectedIndex outside the
        // list, such as -1, highlights no chip.
        items.forEachIndexed { index, item ->
            TagChip(
                text = item.text,
                selected = selectedIndex == index,
                onClick = { onEvent(RankTabsEvent.ItemClicked(index, item)) },
            )
        }
    }
}

@Composable
private fun TagChip(
    text: String,
    selected: Boolean = true,
    onClick: () -> Unit,
) {
    val contentColor: Color
    val containColor: Color
    // A selected chip shows brand-colored text on the brand color at 10% alpha, while the others
    // show secondary text on the container background.
    if (selected) {
        contentColor = MyukoTheme.colorScheme.brandColor
        containColor = MyukoTheme.colorScheme.brandColor.copy(alpha = 0.1f)
    } else {
        contentColor = MyukoTheme.colorScheme.textAndIconColorSecondary
        containColor = MyukoTheme.colorScheme.bgColorContainer
    }
    SmallButton(
        onClick = onClick,
        colors = universalButtonColors.copy(
            containerColor = containColor,
        ),
    ) {
        SingleText(
            text = text,
            color = contentColor,
            style = MyukoTheme.typography.bodySmall,
        )
    }
}
