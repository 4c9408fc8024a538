/*
 * Renders a membership benefit comparison table with a header row of levels sorted by rank, one
 * row per benefit, a label column on the left and one value column per level. Column widths are
 * measured from the widest texts, then passed to decideAdaptiveItemWidth, which returns the value
 * column width and whether the columns overflow the available width. When they overflow, header
 * and rows scroll together horizontally, each label cell is pinned by offsetting it by the scroll
 * value, and an effect scrolls to the highlighted column. One highlight index drives the tint in
 * the header, the tint in every data row and the scroll target.
 */
package com.yy.myuko.shared.presentation.screen.membercenter.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.presentation.membership.component.MemberEmblemImage
import com.yy.myuko.shared.presentation.membership.theme.rememberMemberColorsOrNull
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.checkSmall
import com.yy.myuko.shared.presentation.screen.membercenter.BenefitCell
import com.yy.myuko.shared.presentation.screen.membercenter.BenefitRow
import com.yy.myuko.shared.presentation.widget.decideAdaptiveItemWidth
import com.yy.myuko.shared.presentation.widget.rememberWidestTextWidthWithPadding
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * Lower bounds passed to the width measurement; LabelColumnWidth is also the floor of the label
 * column's cap.
 */
private val LabelColumnWidth = 76.dp
private val MinLevelColumnWidth = 68.dp
private val HeaderEmblemSize = 24.dp

/**
 * Draws nothing when the catalog has no levels or there are no rows. Each row's cells are matched
 * to levels by position, so cell i is shown under the level of rank order i.
 */
@Composable
fun MemberBenefitTable(
    catalog: MembershipCatalog,
    rows: List<BenefitRow>,
    highlightLevelId: String?,
    modifier: Modifier = Modifier
) {
    // ==================== Computed Data ====================
    val sortedLevels = remember(catalog) { catalog.sortedByRank() }
    if (sortedLevels.isEmpty() || rows.isEmpty()) return

    val highlightIndex =
        remember(sortedLevels, highlightLevelId) {
            // Yields -1 when highlightLevelId is null or matches no level; getOrNull(-1) then
            // gives null, no column is tinted and scrollToHighlight returns early.
            sortedLevels.indexOfFirst { it.levelId == highlightLevelId }
        }
    val highlightedLevel = sortedLevels.getOrNull(highlightIndex)
    // Member colors are looked up only for a paid level, so a highlighted non-member level falls
    // back to the theme brand color below.
    val currentColors =
        rememberMemberColorsOrNull(level = highlightedLevel?.takeIf { it.isMember() })
    val backgroundColor = MyukoTheme.colorScheme
    // Kept at 4% alpha here; HeaderRow and DataRow composite it over bgColorPage when painting the
    // highlighted column.
    val highlightHeaderColor =
        (currentColors?.textButtonPrimary ?: backgroundColor.brandColor)
            .copy(alpha = 0.04f)

    // ==================== UI ====================
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalAlignment = Alignment.Start
    ) {
        SingleText(
            text = "多级会员权益对比",
            style = MyukoTheme.typography.bodyLarge,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )

        // maxWidth from this scope is the width the label cap and the adaptive column decision are
        // based on.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth()
        ) {
            val density = LocalDensity.current
            val scrollState = rememberScrollState()
            val labelCellStyle = MyukoTheme.typography.labelLarge
            val cellHorizontalPadding = MyukoTheme.paddings.medium * 2f
            val textBreathing = MyukoTheme.paddings.extraSmall

            // One width is shared by every value column, measured over all level names and all
            // Text cells; Check and Dash cells carry no text and do not count. Padding is medium
            // on both sides plus extraSmall, and the result is never below 68dp.
            val rawValueColumnWidth =
                rememberWidestTextWidthWithPadding(
                    texts =
                        remember(sortedLevels, rows) {
                            sortedLevels.map { it.name } +
                                rows.flatMap { row ->
                                    row.cells.mapNotNull { (it as? BenefitCell.Text)?.text }
                                }
                        },
                    textStyle = labelCellStyle,
                    horizontalPadding = cellHorizontalPadding,
                    breathingRoom = textBreathing,
                    minWidth = MinLevelColumnWidth
                )

            // The cap is the larger of 76dp and 35% of the width, e.g. 360dp available gives
            // 126dp, while 200dp available gives 70dp, so the cap stays at 76dp.
            val rawLabelColumnWidth =
                rememberWidestTextWidthWithPadding(
                    texts =
                        remember(rows) {
                            listOf("等级权益") + rows.map { it.name }
                        },
                    textStyle = labelCellStyle.copy(fontWeight = FontWeight.Medium),
                    horizontalPadding = cellHorizontalPadding,
                    breathingRoom = textBreathing,
                    minWidth = LabelColumnWidth
                ).coerceAtMost(maxOf(LabelColumnWidth, maxWidth * 0.35f))

            // The value columns use itemWidth from this result rather than rawValueColumnWidth,
            // and isOverflowing decides both horizontal scrolling and the pinned label column.
            val adaptiveLayout =
                decideAdaptiveItemWidth(
                    availableWidth = maxWidth,
                    itemCount = sortedLevels.size,
                    desiredItemWidth = rawValueColumnWidth,
                    secondaryAxisWidth = rawLabelColumnWidth
                )
            val isOverflowing = adaptiveLayout.isOverflowing
            val valueColumnWidth = adaptiveLayout.itemWidth
            // Restarts whenever the highlighted column, the overflow state or the column width
            // changes, so the scroll target is recomputed with the current width.
            LaunchedEffect(highlightIndex, isOverflowing, valueColumnWidth) {
                scrollToHighlight(
                    needsScroll = isOverflowing,
                    highlightIndex = highlightIndex,
                    density = density,
                    scrollState = scrollState,
                    valueColumnWidth = valueColumnWidth
                )
            }

            // The lambda form of offset reads scrollState.value during placement, shifting the
            // label cell right by exactly the scrolled distance so it stays at the left edge;
            // zIndex keeps it drawn above the value cells sliding under it.
            val stickyModifier =
                if (isOverflowing) {
                    Modifier
                        .zIndex(1f)
                        .offset { IntOffset(scrollState.value, 0) }
                } else {
                    Modifier
                }

            // Clipping comes first so the border, background and scrolled cells all stay inside
            // the rounded shape.
            Box(
                modifier =
                    Modifier
                        .clip(MyukoTheme.shapes.mediumSmall)
                        .border(1.dp, MyukoTheme.colorScheme.componentStroke, MyukoTheme.shapes.mediumSmall)
                        .background(MyukoTheme.colorScheme.bgColorContainer),
                contentAlignment = Alignment.TopStart
            ) {
                // Scrolling is placed on the column holding both header and data rows so their
                // value columns move together and stay aligned.
                Column(
                    modifier = if (isOverflowing) Modifier.horizontalScroll(scrollState) else Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The header's label cell takes the same rawLabelColumnWidth as the data rows
                    // so the label column lines up.
                    HeaderRow(
                        levels = sortedLevels,
                        levelColumnWidth = rawLabelColumnWidth,
                        highlightIndex = highlightIndex,
                        columnWidth = valueColumnWidth,
                        highlightColor = highlightHeaderColor,
                        modifier = stickyModifier
                    )
                    // The last row skips its bottom border, leaving that edge to the outer box
                    // border.
                    rows.forEachIndexed { index, row ->
                        DataRow(
                            row = row,
                            levels = sortedLevels,
                            rawLabelColumnWidth = rawLabelColumnWidth,
                            highlightIndex = highlightIndex,
                            isLastRow = index == rows.lastIndex,
                            highlightColor = highlightHeaderColor,
                            columnWidth = valueColumnWidth,
                            modifier = stickyModifier
                        )
                    }
                }
            }
        }
    }
}

// ==================== Component ====================
@Composable
private fun TableCell(
    width: Dp,
    backgroundColor: Color,
    addRightBorder: Boolean,
    addBottomBorder: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // ==================== UI ====================
    val borderColor = MyukoTheme.colorScheme.componentStroke
    // Row heights use IntrinsicSize.Min, so fillMaxHeight stretches every cell to the tallest one
    // in its row. Background and border lines are drawn before padding, covering the whole cell,
    // while content sits inside the medium padding.
    Box(
        modifier =
            modifier
                .width(width)
                .fillMaxHeight()
                .background(backgroundColor)
                .drawBehind {
                    // A stroke is centered on its line, so each line is inset by half its width to
                    // keep the full 1dp inside the cell instead of half clipped at the edge.
                    val strokePx = 1.dp.toPx()
                    if (addRightBorder) {
                        val x = size.width - strokePx / 2
                        drawLine(
                            color = borderColor,
                            start = Offset(x, 0f),
                            end = Offset(x, size.height),
                            strokeWidth = strokePx
                        )
                    }
                    if (addBottomBorder) {
                        val y = size.height - strokePx / 2
                        drawLine(
                            color = borderColor,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = strokePx
                        )
                    }
                }.padding(MyukoTheme.paddings.medium),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

// ==================== Component ====================
@Composable
private fun HeaderRow(
    levels: List<MembershipLevel>,
    levelColumnWidth: Dp,
    highlightIndex: Int,
    columnWidth: Dp,
    highlightColor: Color,
    modifier: Modifier,
    rowModifier: Modifier = Modifier
) {
    // ==================== UI ====================
    Row(
        modifier =
            rowModifier
                .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The label cell's color is blended over the page color; when bgColorPage is opaque the
        // result is solid, so value cells scrolling beneath the pinned cell do not show through
        // it.
        TableCell(
            width = levelColumnWidth,
            backgroundColor = MyukoTheme.colorScheme.bgColorSecondaryPage.compositeOver(MyukoTheme.colorScheme.bgColorPage),
            addRightBorder = true,
            addBottomBorder = true,
            modifier = modifier
        ) {
            SingleText(
                text = "等级权益",
                style = MyukoTheme.typography.labelLarge,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium
            )
        }

        // The highlighted column gets the faint member or brand tint; every other level header
        // uses the secondary page color, both blended over the page color.
        levels.forEachIndexed { index, level ->
            val columnBackgroundColor =
                if (index == highlightIndex) {
                    highlightColor
                } else {
                    MyukoTheme.colorScheme.bgColorSecondaryPage
                }
            // The last column has no right border because the outer box border already draws that
            // edge; every header cell gets a bottom border to separate it from the first data row.
            TableCell(
                width = columnWidth,
                backgroundColor = columnBackgroundColor.compositeOver(MyukoTheme.colorScheme.bgColorPage),
                addRightBorder = index != levels.lastIndex,
                addBottomBorder = true
            ) {
                HeaderLevelCell(level = level)
            }
        }
    }
}

// ==================== Component ====================
@Composable
private fun HeaderLevelCell(level: MembershipLevel) {
    // ==================== Computed Data ====================
    val isPaid = level.isMember()
    // Colors exist only for paid levels; a null result makes the emblem use its own default and
    // the name fall back to the secondary text color.
    val levelColors = rememberMemberColorsOrNull(level = if (isPaid) level else null)
    // ==================== UI ====================
    Column(
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // fallbackSize gives the emblem a fixed 24dp size for the case where it cannot take one
        // from its mark.
        MemberEmblemImage(
            emblemMark = level.emblem,
            colors = levelColors,
            fallbackSize = HeaderEmblemSize
        )
        SingleText(
            text = level.name,
            style = MyukoTheme.typography.labelLarge,
            color = levelColors?.textButtonPrimary ?: MyukoTheme.colorScheme.textAndIconColorSecondary,
            fontWeight = FontWeight.Medium
        )
    }
}

// ==================== Component ====================
@Composable
private fun DataRow(
    row: BenefitRow,
    levels: List<MembershipLevel>,
    rawLabelColumnWidth: Dp,
    highlightIndex: Int,
    isLastRow: Boolean,
    highlightColor: Color,
    columnWidth: Dp,
    modifier: Modifier
) {
    // ==================== UI ====================
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Only the label cell receives the sticky modifier; value cells scroll normally beneath
        // it.
        TableCell(
            width = rawLabelColumnWidth,
            backgroundColor = MyukoTheme.colorScheme.bgColorPage,
            addRightBorder = true,
            addBottomBorder = !isLastRow,
            modifier = modifier
        ) {
            SingleText(
                text = row.name,
                style = MyukoTheme.typography.labelLarge,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Cells are matched to levels by index, so the highlight applies to the cell in the same
        // position as the highlighted level.
        row.cells.forEachIndexed { index, cell ->
            val columnBackgroundColor =
                if (index == highlightIndex) {
                    highlightColor.compositeOver(MyukoTheme.colorScheme.bgColorPage)
                } else {
                    MyukoTheme.colorScheme.bgColorPage
                }
            TableCell(
                width = columnWidth,
                backgroundColor = columnBackgroundColor,
                addRightBorder = index != row.cells.lastIndex,
                addBottomBorder = !isLastRow
            ) {
                // getOrNull passes null when a row has more cells than there are levels, which
                // makes a Check cell use the default tint.
                BenefitCellContent(
                    cell = cell,
                    level = levels.getOrNull(index)
                )
            }
        }
    }
}

// ==================== Component ====================
@Composable
private fun BenefitCellContent(
    cell: BenefitCell,
    level: MembershipLevel?
) {
    // ==================== UI ====================
    when (cell) {
        // Dash and Text are drawn as plain secondary-colored text; only Check depends on the
        // level.
        BenefitCell.Dash ->
            SingleText(
                text = "-",
                style = MyukoTheme.typography.labelLarge,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary
            )
        is BenefitCell.Text ->
            SingleText(
                text = cell.text,
                style = MyukoTheme.typography.labelLarge,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary
            )
        // The check mark takes the first textIcon color of a paid level and falls back to the
        // secondary text color when the level is missing, not a member, or has no such colors.
        BenefitCell.Check -> {
            val levelColors =
                rememberMemberColorsOrNull(level?.takeIf { it.isMember() })
            Icon(
                imageVector = AppIcons.checkSmall,
                contentDescription = "包含",
                modifier = Modifier.size(12.dp),
                tint = levelColors?.textIcon?.firstOrNull() ?: MyukoTheme.colorScheme.textAndIconColorSecondary
            )
        }
    }
}

/**
 * Scrolls the value columns so the highlighted column's left edge is in view; nothing happens
 * when the columns fit or no column is highlighted.
 */
private suspend fun scrollToHighlight(
    needsScroll: Boolean,
    highlightIndex: Int,
    density: Density,
    scrollState: ScrollState,
    valueColumnWidth: Dp,
) {
    if (!needsScroll || highlightIndex < 0) return
    // The label column stays pinned over the content's left edge, so scrolling by index times
    // column width puts that column's left edge directly beside the label. For example, 80dp
    // columns, index 2 and density 3 give 160dp, which is 480px; with a maxValue of 300 the scroll
    // stops at 300.
    val target = with(density) { (valueColumnWidth * highlightIndex).roundToPx() }
    scrollState.animateScrollTo(target.coerceAtMost(scrollState.maxValue))
}
