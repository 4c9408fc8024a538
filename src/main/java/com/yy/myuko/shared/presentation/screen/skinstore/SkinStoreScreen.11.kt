package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.FixedTabRow
import com.yy.myuko.shared.presentation.widget.SingleText

// ── Content ─────────────────────────────────────────────────────────────────

@Composable
private fun SkinStoreTabRow(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    // Tabs follow SkinStoreTabTitles order, so selectedIndex must be within its four entries.
    FixedTabRow(
        selectedIndex = selectedIndex,
        onSelect = onSelect,
        // One tab per title; each tab receives whether it is selected
        SkinStoreTabTitles.map { title ->
            @Composable { selected: Boolean ->
                SingleText(
                    text = title,
                    modifier = Modifier.padding(vertical = MyukoTheme.paddings.mediumLarge),
                    color = if (selected) MyukoTheme.colorScheme.textAndIconColorPrimary
                    else MyukoTheme.colorScheme.textAndIconColorAverage,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    style = MyukoTheme.typography.bodyMedium,
                )
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorPage),
        contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.medium),
    )
}

@Composable
private fun ThemeRowCard(entry: ThemeEntry, selected: Boolean, onClick: () -> Unit) {
    // The fixed width keeps every card the same size. The click area covers the whole column,
    // including the name and the unlock tag.
    Column(
        modifier = Modifier
            .width(124.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
    ) {
        // Width 124dp at ratio 0.75 gives a 165.33dp tall frame. The border uses the same shape as
        // the clip, so its corners follow the rounded thumbnail.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(MyukoTheme.shapes.mediumSmall)
                .then(
                    if (selected) Modifier.border(2.dp, MyukoTheme.colorScheme.brandColor, MyukoTheme.shapes.mediumSmall)
                    else Modifier
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            SkinPreviewThumb(
                coverUrl = entry.coverUrl,
                isDark = entry.isDark,
                accent = entry.accent,
                name = entry.name,
                modifier = Modifier.fillMaxSize(),
            )
            // Declared after the thumbnail, so the badge draws on top of it in the corner.
            if (selected) {
                // 已选中角标
                CheckBadge(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(MyukoTheme.paddings.small),
                )
            }
        }
        SingleText(
            text = entry.name,
            style = MyukoTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
        )
        UnlockTagFromEntry(entry)
    }
}

@Composable
private fun SkinStoreSkeleton() {
    // One brush is passed to all six cards, so every placeholder shares the same shimmer.
    val brush = rememberShimmerBrush()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(MyukoTheme.paddings.huge),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // Three rows of two cards gives six placeholders.
        repeat(3) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(2) {
                    // Equal weights split each row's width evenly between the two cards, whatever
                    // the screen width.
                    SkeletonCard(brush = brush, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * List order sets tab indices: selectedIndex and onSelect refer to positions in this list.
 */
private val SkinStoreTabTitles = listOf("推荐", "主题", "字体", "会员专区")
