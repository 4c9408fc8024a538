/*
 * Builds a clickable danmaku send entry whose touch area is larger than its drawn content, and
 * adds small helpers for the entry's click dispatch and colors. The modifier stacks two custom
 * layouts around clickable. The inner layout adds start padding and a minimum height, and it
 * publishes the content rectangle through four private alignment lines. The outer layout reads
 * those lines back and shrinks its own size to just the content. It then places the larger child
 * at a negative offset, so the entry lays out like the bare content while the clickable area
 * overhangs it.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.VerticalAlignmentLine
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal val DanmakuSendEntryMinTouchSize = 48.dp

fun Modifier.danmakuSendEntryHitArea(
    horizontalPadding: Dp,
    minHeight: Dp,
    interactionSource: MutableInteractionSource,
    indication: Indication?,
    minGap: Dp,
    maxVerticalOffset: Dp,
    onClick: () -> Unit,
): Modifier {
    return this
        // Shrinks back to the content bounds reported by the inner layout's alignment lines.
        .layout { measurable, constraints ->
            val paddingPx = horizontalPadding.roundToPx()
            val placeable = measurable.measure(
                constraints.copy(
                    minWidth = 0,
                    maxWidth = if (constraints.hasBoundedWidth) {
                        // The inner layout subtracts the padding from maxWidth, so adding it back
                        // here lets the content itself keep the original width limit.
                        constraints.maxWidth + paddingPx
                    } else {
                        Constraints.Infinity
                    },
                    minHeight = 0,
                    maxHeight = Constraints.Infinity,
                ),
            )
            // These values come from the inner layout further down this chain, passed up through
            // clickable.
            val contentStart = placeable[HitAreaContentStart]
            val contentEnd = placeable[HitAreaContentEnd]
            val contentTop = placeable[HitAreaContentTop]
            val contentBottom = placeable[HitAreaContentBottom]
            if (
                contentStart == AlignmentLine.Unspecified ||
                contentEnd == AlignmentLine.Unspecified ||
                contentTop == AlignmentLine.Unspecified ||
                contentBottom == AlignmentLine.Unspecified
            ) {
                // If any line is missing, the full measured child is used as is, with no
                // shrinking.
                layout(placeable.width, placeable.height) {
                    placeable.place(0, 0)
                }
            } else {
                // The size is the content rectangle only, clamped to the incoming constraints. For
                // example, content spanning 24 to 84 px horizontally gives a width of 60.
                val width = (contentEnd - contentStart).coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = (contentBottom - contentTop).coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(width, height) {
                    // The negative offset puts the content at this layout's origin, so the padding
                    // and extra height lie outside its bounds. With start 24 and top 20, the child
                    // goes to (-24, -20).
                    placeable.place(-contentStart, -contentTop)
                }
            }
        }
        .testTag("episode_tab_bar_danmaku_send_entry")
        .clickable(
            interactionSource = interactionSource,
            indication = indication,
            role = Role.Button,
            onClick = onClick,
        )
        // Enlarges the touch area around the content and reports the content bounds as alignment lines.
        .layout { measurable, constraints ->
            val paddingPx = horizontalPadding.roundToPx()
            // Negative gaps are clamped to zero so they cannot widen the hit area.
            val minGapPx = minGap.roundToPx().coerceAtLeast(0)
            val placeable = measurable.measure(
                constraints.copy(
                    minWidth = 0,
                    maxWidth = if (constraints.hasBoundedWidth) {
                        (constraints.maxWidth - paddingPx).coerceAtLeast(0)
                    } else {
                        Constraints.Infinity
                    },
                    minHeight = 0,
                    maxHeight = Constraints.Infinity,
                ),
            )
            // The height grows to minHeight when the content is shorter, and taller content keeps
            // its own height.
            val hitHeight = maxOf(placeable.height, minHeight.roundToPx())
            // The content is centred vertically, and a maxVerticalOffset that is not NaN (not
            // Dp.Unspecified) caps how far it sits below the top. For example, 20 px content with
            // a 96 px minHeight gives an offset of 38, and a 20 px cap makes it 20.
            var verticalOffset = (hitHeight - placeable.height) / 2
            if (!maxVerticalOffset.value.isNaN()) {
                verticalOffset = minOf(verticalOffset, maxVerticalOffset.roundToPx().coerceAtLeast(0))
            }
            // Padding is added only on the start side, and the end is pulled in by minGap, so the
            // content can extend past the right edge. With padding 24, width 60 and gap 8, the
            // width is 76 while the content ends at 84. The floor keeps at least the padding.
            val hitWidth = (paddingPx + placeable.width - minGapPx)
                .coerceAtLeast(paddingPx)
            // The alignment lines record where the content sits inside this enlarged area, for the
            // outer layout to read.
            layout(
                width = hitWidth,
                height = hitHeight,
                alignmentLines = mapOf(
                    HitAreaContentStart to paddingPx,
                    HitAreaContentEnd to paddingPx + placeable.width,
                    HitAreaContentTop to verticalOffset,
                    HitAreaContentBottom to verticalOffset + placeable.height,
                ),
            ) {
                placeable.place(paddingPx, verticalOffset)
            }
        }
}

fun dispatchDanmakuSendEntryClick(
    canSend: Boolean,
    onSend: () -> Unit,
    onUnavailable: (String) -> Unit,
) {
    // Exactly one callback runs: onSend, or onUnavailable with a fixed user-facing message.
    if (canSend) {
        onSend()
    } else {
        onUnavailable("视频开始播放后才能发弹幕")
    }
}

fun danmakuControlContentColor(
    enabled: Boolean,
    enabledColor: Color,
    baseColor: Color,
): Color {
    return if (enabled) {
        enabledColor
    } else {
        baseColor
    }
}

fun danmakuControlTickColor(
    enabled: Boolean,
    enabledColor: Color,
    baseColor: Color,
): Color {
    return if (enabled) {
        enabledColor
    } else {
        // copy sets alpha to 0.58 outright, replacing any alpha that baseColor had rather than
        // scaling it.
        baseColor.copy(alpha = 0.58f)
    }
}

/**
 * If several children report a line, these mergers keep the outermost value: the smallest start
 * and top, and the largest end and bottom.
 */
private val HitAreaContentStart = VerticalAlignmentLine { old, new -> minOf(old, new) }
private val HitAreaContentEnd = VerticalAlignmentLine { old, new -> maxOf(old, new) }
private val HitAreaContentTop = HorizontalAlignmentLine { old, new -> minOf(old, new) }
private val HitAreaContentBottom = HorizontalAlignmentLine { old, new -> maxOf(old, new) }
