/*
 * Draws a horizontally scrolling row of pill-shaped play-source tabs, each showing its title and
 * reporting its player code through onSelectPlayer when tapped. The caller owns the selection: a
 * tab is highlighted only when its code equals selectedCode, and the row keeps no selection state
 * of its own, so a tap changes nothing visible until the caller passes the new code back. The
 * selected tab gets a brand-colored border, a faint brand tint, brand text and a looping marquee
 * title, while the rest use the secondary page background and the primary text color.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.component.HorizontalEdgeConsumer
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem
import com.yy.myuko.shared.presentation.widget.SingleText

@Composable
internal fun PlaySourceSelector(
    items: List<VerticalPlaySourcePanelItem>,
    selectedCode: String?,
    onSelectPlayer: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        horizontalAlignment = Alignment.Start,
    ) {
        val scroll = rememberScrollState()
        val shape = MyukoTheme.shapes.full
        // nestedScroll sits outside horizontalScroll, so HorizontalEdgeConsumer is offered the
        // nested scroll deltas that the row's own scrolling produces.
        Row(
            modifier =
                Modifier
                    .nestedScroll(HorizontalEdgeConsumer)
                    .horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge),
            verticalAlignment = Alignment.Top,
        ) {
            for (item in items) {
                // A null selectedCode highlights no tab, and tabs that share one code are
                // highlighted together.
                val selected = item.playerCode == selectedCode
                val backgroundColor =
                    if (selected) {
                        MyukoTheme.colorScheme.brandColor.copy(alpha = 0.04f)
                    } else {
                        MyukoTheme.colorScheme.bgColorSecondaryPage
                    }
                val borderModifier =
                    if (selected) {
                        Modifier.border(
                            width = 1.dp,
                            color = MyukoTheme.colorScheme.brandColor,
                            shape = shape,
                        )
                    } else {
                        Modifier
                    }
                // The border comes before clip, so the outline is not cut by the clip, while the
                // background and the click indication are confined to the shape; the indication is
                // the focus ring from LocalFocusRingOnlyIndication, and no interaction source is
                // passed.
                val modifier =
                    Modifier
                        .then(borderModifier)
                        .clip(shape)
                        .background(backgroundColor)
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                            onClickLabel = null,
                            onClick = { onSelectPlayer(item.playerCode) },
                            role = null,
                        )
                // Padding is added after clickable, so the padded area both shows the background
                // and accepts taps.
                Box(
                    modifier =
                        modifier.padding(
                            horizontal = MyukoTheme.paddings.huge,
                            vertical = MyukoTheme.paddings.small,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    val textColor =
                        if (selected) {
                            MyukoTheme.colorScheme.brandColor
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorPrimary
                        }
                    // Only the selected title marquees, with Int.MAX_VALUE iterations so it keeps
                    // looping; basicMarquee moves text only when it is wider than its space, and
                    // other titles fall back to an ellipsis.
                    val marqueeModifier =
                        if (selected) {
                            Modifier.basicMarquee(
                                iterations = Int.MAX_VALUE,
                            )
                        } else {
                            Modifier
                        }
                    SingleText(
                        text = item.title,
                        modifier = marqueeModifier,
                        style = MyukoTheme.typography.bodyLarge,
                        color = textColor,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
