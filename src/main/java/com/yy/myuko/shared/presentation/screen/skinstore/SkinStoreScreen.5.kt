package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.ic_vip_diamond
import com.yy.myuko.shared.icon_gift
import com.yy.myuko.shared.presentation.widget.SingleText
import org.jetbrains.compose.resources.painterResource

@Composable
private fun QuickEntryRow(
    onActionButtonClick: (Int) -> Unit,
) {
    // The int is the tab passed to onActionButtonClick. Two entries may share a tab, as the first
    // and last do here with 1.
    val entries = listOf(
        QuickEntry(QuickEntryIcon.Vector(Icons.Filled.Star), "排行榜", 1),
        QuickEntry(QuickEntryIcon.Bitmap(Res.drawable.icon_gift), "免费领", 0),
        QuickEntry(QuickEntryIcon.Bitmap(Res.drawable.ic_vip_diamond), "会员专区", 3),
        QuickEntry(QuickEntryIcon.Vector(Icons.Filled.Refresh), "最近使用", 1),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry gets weight 1f, so all tiles share the row width equally. Clip comes before
        // background and clickable so the fill and ripple follow the rounded shape, and the
        // vertical padding comes after clickable so the whole tile is tappable.
        entries.forEach { entry ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(MyukoTheme.shapes.mediumSmall)
                    .background(MyukoTheme.colorScheme.bgColorContainer)
                    .clickable { onActionButtonClick(entry.targetTab) }
                    .padding(vertical = MyukoTheme.paddings.large),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(MyukoTheme.colorScheme.brandColorContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // Vector icons are tinted with the brand colour at 18dp, while bitmap
                    // resources are drawn untinted at 20dp and keep their own colours.
                    when (val entryIcon = entry.icon) {
                        is QuickEntryIcon.Vector ->
                            Icon(
                                imageVector = entryIcon.image,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MyukoTheme.colorScheme.brandColor,
                            )

                        is QuickEntryIcon.Bitmap ->
                            Image(
                                painter = painterResource(entryIcon.resource),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                            )
                    }
                }
                // Tiles are equal width, so a long label is cut with an ellipsis rather than
                // widening its tile.
                SingleText(
                    text = entry.label,
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    overflow = TextOverflow.Ellipsis,
                    style = MyukoTheme.typography.labelLarge,
                )
            }
        }
    }
}

@Composable
private fun RecommendLoadFailedHint(onClick: () -> Unit) {
    // The outer horizontal padding is applied before clip and clickable, so that margin is neither
    // filled nor tappable. The inner padding comes after clickable and stays inside the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge)
            .clip(MyukoTheme.shapes.small)
            .background(MyukoTheme.colorScheme.bgColorContainer)
            .clickable(onClick = onClick)
            .padding(
                horizontal = MyukoTheme.paddings.large,
                vertical = MyukoTheme.paddings.medium,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        // Weight 1f lets the message take only the space left over, so the retry label is always
        // laid out in full.
        SingleText(
            text = "更多主题加载失败，内置主题仍可正常使用",
            modifier = Modifier.weight(1f),
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodySmall,
        )
        SingleText(
            text = "点击重试",
            color = MyukoTheme.colorScheme.brandColor,
            style = MyukoTheme.typography.bodySmall,
        )
    }
}
