/*
 * Draws a leading icon followed by episode tag chips, kept on one line with a "+N" expand chip
 * when they overflow, or wrapped over several lines with a collapse chip when expanded.
 * EpisodeTagRow owns the expanded flag and passes expand and collapse callbacks to
 * EpisodeTagRowLayout. That function subcomposes and measures the icon, every tag and the needed
 * control, picks which placeables to show, groups them into lines and places them. Tags and
 * controls both render through EpisodeTagChip, so they share background, padding and text style.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.arrowDownSmall
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.res.icon.ArrowUpSmall
import com.yy.myuko.shared.presentation.res.icon.episodeSider
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeTagUiModel
import com.yy.myuko.shared.presentation.widget.SingleText

@Composable
fun EpisodeTagRow(
    tags: List<EpisodeTagUiModel>,
    onTagClick: (String) -> Unit,
    expanded: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing, which also guarantees the layout below always has at least one
    // line for lines.first() and max() to read.
    if (tags.isEmpty()) return
    // The state is keyed on tags and expanded, so a new tag list or a new expanded argument resets
    // it and discards the user's last toggle.
    var manuallyExpanded by remember(tags, expanded) { mutableStateOf(expanded) }
    EpisodeTagRowLayout(
        tags = tags,
        expanded = manuallyExpanded,
        onTagClick = onTagClick,
        onExpand = { manuallyExpanded = true },
        onCollapse = { manuallyExpanded = false },
        modifier = modifier,
    )
}

@Composable
private fun EpisodeTagRowLayout(
    tags: List<EpisodeTagUiModel>,
    expanded: Boolean,
    onTagClick: (String) -> Unit,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = MyukoTheme.paddings.medium
    SubcomposeLayout(modifier = modifier) { constraints ->
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val spacingPx = spacing.roundToPx()
        val prefix = subcompose("prefix") {
            Icon(
                imageVector = AppIcons.episodeSider,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MyukoTheme.colorScheme.textAndIconColorSecondary,
            )
        }.single().measure(looseConstraints)
        // The spacing is folded into prefixWidth because it is also the x offset of every line, so
        // wrapped lines start under the first tag rather than under the icon.
        val prefixWidth = prefix.width + spacingPx
        // With a bounded width the tags get what remains after the icon, clamped at zero; an
        // unbounded width passes through unchanged.
        val tagConstraints = looseConstraints.copy(
            maxWidth = if (constraints.hasBoundedWidth) {
                (constraints.maxWidth - prefixWidth).coerceAtLeast(0)
            } else {
                constraints.maxWidth
            },
        )
        val measuredTags = tags.mapIndexed { index, tag ->
            subcompose("tag-$index") {
                EpisodeTag(tag, onTagClick)
            }.single().measure(tagConstraints)
        }
        val placeables = mutableListOf<Placeable>()
        if (expanded) {
            placeables += measuredTags
            placeables += subcompose("collapse") {
                EpisodeTagControl(
                    text = "收起",
                    onClick = onCollapse,
                    icon = AppIcons.ArrowUpSmall,
                )
            }.single().measure(tagConstraints)
        } else {
            // Chip widths plus one gap between each pair, e.g. widths 40, 60 and 50 with spacing 8
            // give 150 + 16 = 166.
            val allTagsWidth = measuredTags.sumOf { it.width } + (measuredTags.size - 1).coerceAtLeast(0) * spacingPx
            // If every tag fits, or the width is unbounded, all tags show and no expand chip is
            // composed.
            if (!constraints.hasBoundedWidth || allTagsWidth <= tagConstraints.maxWidth) {
                placeables += measuredTags
            } else {
                // Hide tags from the end until the visible ones plus the expand control fit on one line.
                var visibleCount = tags.lastIndex
                var expand: Placeable?
                while (true) {
                    if (visibleCount < 0) {
                        expand = null
                        visibleCount = 0
                        break
                    }
                    // The slot key includes the hidden count, so each distinct "+N" label is
                    // composed and measured in its own slot.
                    val hiddenCount = tags.size - visibleCount
                    val control = subcompose("expand-$hiddenCount") {
                        EpisodeTagControl(
                            text = "+$hiddenCount",
                            onClick = onExpand,
                            icon = AppIcons.arrowDownSmall,
                        )
                    }.single().measure(tagConstraints)
                    expand = control
                    val candidate = measuredTags.take(visibleCount) + control
                    val candidateWidth = candidate.sumOf { it.width } + (candidate.size - 1).coerceAtLeast(0) * spacingPx
                    // Reaching zero visible tags also ends the loop, so the control alone is shown
                    // even if it is wider than the space.
                    if (candidateWidth <= tagConstraints.maxWidth || visibleCount == 0) {
                        break
                    }
                    visibleCount--
                }
                val visibleTags = measuredTags.take(visibleCount)
                placeables += visibleTags
                placeables += requireNotNull(expand)
            }
        }
        // Placeables are grouped greedily; a new line is started only while expanded, so the
        // collapsed form always stays on a single line.
        val lines = mutableListOf<MutableList<Placeable>>()
        placeables.forEach { placeable ->
            val line = lines.lastOrNull()
            if (line == null) {
                lines += mutableListOf(placeable)
            } else {
                val currentWidth = line.sumOf { it.width } + (line.size - 1).coerceAtLeast(0) * spacingPx
                // A chip moves to a new line when adding a gap and its width would push the
                // current line past the tag width limit.
                if (
                    expanded &&
                    line.isNotEmpty() &&
                    currentWidth + spacingPx + placeable.width > tagConstraints.maxWidth
                ) {
                    lines += mutableListOf(placeable)
                } else {
                    line += placeable
                }
            }
        }

        val lineHeights = lines.map { line -> line.maxOf { it.height } }
        val lineWidths = lines.map { line ->
            line.sumOf { it.width } + (line.size - 1).coerceAtLeast(0) * spacingPx
        }
        // The first line is at least as tall as the icon so the icon and the first tags can share
        // a common center.
        val firstLineHeight = maxOf(prefix.height, lineHeights.first())
        val layoutHeight = firstLineHeight +
            lineHeights.drop(1).sum() +
            (lines.size - 1).coerceAtLeast(0) * spacingPx
        // The widest line plus the icon offset, then clamped to the incoming constraints by
        // constrainWidth.
        val measuredWidth = lineWidths.max() + prefixWidth

        layout(
            width = constraints.constrainWidth(measuredWidth),
            height = constraints.constrainHeight(layoutHeight),
        ) {
            // The icon is vertically centered within the first line.
            prefix.placeRelative(0, (firstLineHeight - prefix.height) / 2)
            var y = 0
            lines.forEachIndexed { index, line ->
                val lineHeight = if (index == 0) firstLineHeight else lineHeights[index]
                var x = prefixWidth
                line.forEach { placeable ->
                    placeable.placeRelative(x, y + (lineHeight - placeable.height) / 2)
                    x += placeable.width + spacingPx
                }
                // The same spacing separates lines, matching the gaps counted in layoutHeight.
                y += lineHeight + spacingPx
            }
        }
    }
}

@Composable
private fun EpisodeTag(
    model: EpisodeTagUiModel,
    onTagClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only navigable tags are clickable and show a trailing arrow; a tap reports the tag's name.
    EpisodeTagChip(
        text = model.name,
        isClickable = model.isNavigable,
        onClick = { onTagClick(model.name) },
        icon = AppIcons.ArrowRightSmall.takeIf { model.isNavigable },
        modifier = modifier,
    )
}

@Composable
private fun EpisodeTagControl(
    text: String,
    onClick: () -> Unit,
    icon: ImageVector,
    modifier: Modifier = Modifier,
) {
    // Expand and collapse controls are always clickable and always carry an arrow icon.
    EpisodeTagChip(
        text = text,
        isClickable = true,
        onClick = onClick,
        icon = icon,
        modifier = modifier,
    )
}

@Composable
private fun EpisodeTagChip(
    text: String,
    isClickable: Boolean,
    onClick: () -> Unit,
    icon: ImageVector?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .background(
                color = MyukoTheme.colorScheme.componentStroke,
                shape = MyukoTheme.shapes.full,
            )
            .then(
                if (isClickable) {
                    // The clickable sits after background and before padding, so the padded area
                    // is part of the tap target.
                    Modifier.clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            )
            .padding(
                horizontal = MyukoTheme.paddings.medium,
                vertical = MyukoTheme.paddings.extraSmall,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SingleText(
            text = text,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            style = MyukoTheme.typography.labelLarge,
        )
        // Non-navigable tags pass a null icon and show text only.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MyukoTheme.colorScheme.textAndIconColorSecondary,
            )
        }
    }
}
