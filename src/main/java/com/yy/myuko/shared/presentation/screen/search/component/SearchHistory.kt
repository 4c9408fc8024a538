/*
 * Shows the search-history keywords as pill chips in a wrapping row, with a clear-all icon in the
 * header and a confirm dialog for deleting a single keyword. SearchHistory measures every keyword
 * in pixels and feeds the widths to calculateFlowRowCount and calculateVisibleKeywordCount, which
 * replay the row-wrapping of the flow layout. From that it decides whether a chevron toggle is
 * needed and how many leading keywords to render. Collapsed or expanded state is held by the
 * caller through expanded and onExpandedChange. The keyword awaiting delete confirmation is local
 * remembered state.
 */
package com.yy.myuko.shared.presentation.screen.search.component

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.animate.standardDecelerateEasing
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.chevronDown
import com.yy.myuko.shared.presentation.res.icon.clear
import com.yy.myuko.shared.presentation.screen.search.SearchScreenWidgets
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * Used both as the chevron's drawn size and in the toggle width that SearchHistory reserves, so
 * the measured width and the rendered chip stay equal when this changes.
 */
private val ToggleIconSize = 16.dp

@Composable
private fun HistoryToggle(
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // Background and clickable come before padding and size, so the tappable circle is
    // ToggleIconSize plus small padding on each side, the same sum used for toggleWidthPx;
    // rotating 180 degrees flips the chevron while expanded.
    Icon(
        imageVector = AppIcons.chevronDown,
        contentDescription = if (expanded) "收起搜索历史" else "展开搜索历史",
        modifier = Modifier
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage, CircleShape)
            .clickable(
                indication = LocalFocusRingOnlyIndication.current,
                interactionSource = null,
                onClick = onClick,
            )
            .padding(MyukoTheme.paddings.small)
            .size(ToggleIconSize)
            .rotate(
                if (expanded) 180f else 0f
            ),
        tint = MyukoTheme.colorScheme.textAndIconColorAverage,
    )
}

@Composable
internal fun SearchScreenWidgets.SearchHistory(
    keywords: List<String>,
    onClick: (String) -> Unit,
    onDelete: (String) -> Unit,
    onClear: () -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before remember means the pending-delete keyword is dropped whenever the list
    // becomes empty, so a dialog never outlives its data.
    if (keywords.isEmpty()) return

    // Keyword waiting for delete confirmation, null when no dialog is shown
    var state by remember {
        mutableStateOf<String?>(null)
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.large,
            ),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "搜索历史",
                style = MyukoTheme.typography.titleMedium,
            )
            Icon(
                imageVector = AppIcons.clear,
                contentDescription = "清空搜索历史",
                modifier = Modifier
                    .size(16.dp)
                    .clickable(
                        indication = LocalFocusRingOnlyIndication.current,
                        interactionSource = null,
                        onClick = onClear,
                    ),
                tint = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
        }

        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A chip is capped at 40% of the available width, e.g. 144dp on a 360dp row; longer
            // keywords are ellipsized by SingleText.
            val itemMaxWidth = maxWidth * 0.4f
            val density = LocalDensity.current
            val textMeasurer = rememberTextMeasurer()
            val itemTextStyle = MyukoTheme.typography.bodySmall
            val maxWidthPx = with(density) { maxWidth.roundToPx() }
            val horizontalSpacingPx = with(density) { MyukoTheme.paddings.medium.roundToPx() }
            // Doubled because the chip pads both its left and its right side with mediumLarge.
            val itemHorizontalPaddingPx =
                with(density) { MyukoTheme.paddings.mediumLarge.roundToPx() } * 2
            val itemMaxWidthPx = with(density) { itemMaxWidth.roundToPx() }
            // softWrap off and a single line give the full unwrapped text width; adding the
            // padding and capping at itemMaxWidthPx reproduces the width the Box will actually
            // take under widthIn, e.g. 60px text plus 48px padding gives 108px.
            val itemWidthsPx = keywords.map { keyword ->
                textMeasurer
                    .measure(
                        AnnotatedString(keyword),
                        itemTextStyle,
                        softWrap = false,
                        maxLines = 1,
                    )
                    .size
                    .width
                    .plus(itemHorizontalPaddingPx)
                    .coerceAtMost(itemMaxWidthPx)
            }
            // Decided from all keywords without the toggle: the toggle only appears when the full
            // list would need three or more rows.
            val shouldCollapse = calculateFlowRowCount(
                itemWidthsPx = itemWidthsPx,
                maxWidthPx = maxWidthPx,
                horizontalSpacingPx = horizontalSpacingPx,
            ) > 2
            // Even when expanded, keywords that do not fit in five rows together with the toggle
            // stay hidden.
            val maxRows = if (expanded) 5 else 2
            // The toggle's own width is reserved, so the last visible row always has room for it
            // as the final flow item.
            val visibleKeywordCount = if (shouldCollapse) {
                calculateVisibleKeywordCount(
                    itemWidthsPx = itemWidthsPx,
                    maxWidthPx = maxWidthPx,
                    horizontalSpacingPx = horizontalSpacingPx,
                    toggleWidthPx = with(density) {
                        (ToggleIconSize + MyukoTheme.paddings.small * 2).roundToPx()
                    },
                    maxRowCount = maxRows,
                )
            } else {
                keywords.size
            }

            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .animateContentSize(
                        animationSpec = tween(
                            durationMillis = 250,
                            delayMillis = 0,
                            easing = standardDecelerateEasing,
                        ),
                    ),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            ) {
                // Keywords render in list order, so only a leading run is shown and later ones are
                // cut off.
                keywords.take(visibleKeywordCount).forEach { keyword ->
                    Box(
                        modifier = Modifier
                            .widthIn(max = itemMaxWidth)
                            .background(MyukoTheme.colorScheme.bgColorSecondaryPage, CircleShape)
                            .clip(CircleShape)
                            .combinedClickable(
                                onClick = { onClick(keyword) },
                                onLongClick = { state = keyword },
                            )
                            .padding(
                                horizontal = MyukoTheme.paddings.mediumLarge,
                                vertical = MyukoTheme.paddings.small,
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        SingleText(
                            text = keyword,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = itemTextStyle,
                        )
                    }
                }
                // Emitted inside the FlowRow after the chips, matching the toggle appended last in
                // calculateVisibleKeywordCount.
                if (shouldCollapse) {
                    HistoryToggle(
                        expanded = expanded,
                        onClick = {
                            onExpandedChange(!expanded)
                        },
                    )
                }
            }
        }

    }
    // The first lambda only clears the pending keyword; the second passes it to onDelete and then
    // clears it, which hides the dialog again.
    ConfirmDialog(state != null, "确认删除该条记录？", { state = null }, {
        state?.let(onDelete)
        state = null
    })
}

/**
 * Counts how many rows the given item widths occupy when laid out in a flow row
 * of [maxWidthPx] with [horizontalSpacingPx] between items.
 */
private fun calculateFlowRowCount(
    itemWidthsPx: List<Int>,
    maxWidthPx: Int,
    horizontalSpacingPx: Int,
): Int {
    // An empty list takes no rows, while any non-empty list starts with one.
    if (itemWidthsPx.isEmpty()) return 0

    var rows = 1
    var currentRowWidth = 0
    itemWidthsPx.forEach { itemWidthPx ->
        val itemWidth = itemWidthPx.coerceAtMost(maxWidthPx)
        // Despite its name, spacing is the width this item adds to the row: just its own width
        // when it starts a row, else the gap plus its width.
        val spacing = if (currentRowWidth == 0) {
            itemWidth
        } else {
            horizontalSpacingPx + itemWidth
        }
        // The currentRowWidth > 0 guard stops an item from wrapping away from an empty row. With
        // maxWidthPx 300, gap 10 and widths 120, 120, 120, the row holds 120 and then 250; 250 +
        // 130 = 380 exceeds 300, so the third item opens row 2 and 2 is returned.
        if (currentRowWidth > 0 && currentRowWidth + spacing > maxWidthPx) {
            rows += 1
            currentRowWidth = itemWidth
        } else {
            currentRowWidth += spacing
        }
    }
    return rows
}

/**
 * Returns the largest number of leading items that, followed by the toggle,
 * fit into at most [maxRowCount] rows.
 */
private fun calculateVisibleKeywordCount(
    itemWidthsPx: List<Int>,
    maxWidthPx: Int,
    horizontalSpacingPx: Int,
    toggleWidthPx: Int,
    maxRowCount: Int,
): Int {
    // Counting down from the full size makes the first fitting count the largest; each step
    // re-runs the row count, so the cost grows quadratically with the list length. At visibleCount
    // 0 only the toggle is laid out, which takes one row.
    for (visibleCount in itemWidthsPx.size downTo 0) {
        val visibleItemsPx = itemWidthsPx.take(visibleCount)
        val visibleWithToggle = visibleItemsPx + toggleWidthPx
        val rowCount = calculateFlowRowCount(
            itemWidthsPx = visibleWithToggle,
            maxWidthPx = maxWidthPx,
            horizontalSpacingPx = horizontalSpacingPx,
        )
        if (rowCount <= maxRowCount) return visibleCount
    }
    return 0
}

private val fakeSearchHistory = listOf(
    "许我耀眼", "逐玉", "子夜归",
    "小巷人家", "知否", "刘亦菲",
    "去有风的地方", "檀健次", "甄嬛传",
    "玫瑰的故事", "滤镜", "田曦薇",
    "张凌赫", "斗破苍穹年番", "仙逆",
    "完美世界", "铁证", "山河枕",
    "玫瑰丛生",
)
