/*
 * Renders the "屏蔽类型" setting as a title above one row of tappable labels, one for each entry of
 * DanmakuTypeBlockChoices and in that order. Each label reads its blocked state from block.
 * Blocked labels use the brand text, border and container colours, and the others use secondary
 * text, the component border and the plain container. A tap does not change anything itself: it
 * reports the kind and the inverse of its shown state to onBlockedTypeChange. The label only
 * changes once the caller passes a new block.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.filter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.domain.danmaku.model.DanmakuTypeBlock

/** The kinds the settings offer to hide, with their labels, in display order. */
internal val DanmakuTypeBlockChoices: List<Pair<DanmakuBlockType, String>> = listOf(
    DanmakuBlockType.Scroll to "滚动",
    DanmakuBlockType.Top to "顶部",
    DanmakuBlockType.Bottom to "底部",
    DanmakuBlockType.Colorful to "彩色",
)

/** "屏蔽类型": one toggle per kind; a tap flips that kind in [block]. */
@Composable
fun DanmakuTypeBlockRow(
    block: DanmakuTypeBlock,
    onBlockedTypeChange: (DanmakuBlockType, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MyukoTheme.typography.bodyMedium,
) {
    // The colour scheme is read once and shared by the title and every label.
    val colors = MyukoTheme.colorScheme
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)) {
        Text(text = "屏蔽类型", style = textStyle, color = colors.textAndIconColorPrimary)
        Row(horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium), verticalAlignment = Alignment.CenterVertically) {
            DanmakuTypeBlockChoices.forEach { (type, label) ->
                val blocked = block.isBlocked(type)
                val shape = MyukoTheme.shapes.mediumSmall
                // clip comes first so the border, the background and the click indication all
                // follow the same shape.
                Text(
                    text = label,
                    style = MyukoTheme.typography.bodySmall,
                    color = if (blocked) colors.brandColor else colors.textAndIconColorSecondary,
                    modifier = Modifier
                        .clip(shape)
                        .border(1.dp, if (blocked) colors.brandColor else colors.componentBorder, shape)
                        .background(if (blocked) colors.brandColorContainer else colors.bgColorContainer)
                        .clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current) {
                            // blocked is captured when the label is composed, so two taps before
                            // recomposition report the same value twice rather than toggling back.
                            onBlockedTypeChange(type, !blocked)
                        }
                        .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.small),
                )
            }
        }
    }
}
