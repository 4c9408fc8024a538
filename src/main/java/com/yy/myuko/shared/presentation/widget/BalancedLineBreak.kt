/*
 * Narrows a text's wrap width so its lines come out evenly filled, and pins text to a fixed first
 * baseline. balancedLineBreak asks balancedWrapWidth for the narrowest width that keeps the same
 * line count, caches that width per incoming max width, and measures the child at it.
 * balancedWrapWidth gets each layout through a TextMeasurer callback. rememberSingleLineMetrics
 * returns a baseline and line height in the shape pinFirstBaseline takes. pinFirstBaseline shifts
 * its child so that the child's first baseline sits at a given offset.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun Modifier.balancedLineBreak(
    text: AnnotatedString,
    style: TextStyle,
    maxLines: Int,
): Modifier {
    val measurer = rememberTextMeasurer()
    // Balanced width per incoming max width.
    val memo = remember(measurer, text, style, maxLines) { HashMap<Int, Int>() }
    return layout { measurable, constraints ->
        val width = if (!constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else memo.getOrPut(constraints.maxWidth) {
            balancedWrapWidth(text.text, constraints.maxWidth) {
                // A request for Int.MAX_VALUE is measured with default Constraints, which leave
                // width unbounded.
                val subConstraints = if (it == Int.MAX_VALUE) Constraints() else Constraints(maxWidth = it)
                measurer.measure(
                    text = text, style = style,
                    overflow = TextOverflow.Ellipsis, maxLines = maxLines,
                    constraints = subConstraints,
                    layoutDirection = layoutDirection, density = this,
                )
            }
        }

        // When balancing kept the full width, the original constraints pass through untouched;
        // otherwise minWidth is lowered to the chosen width so the copy never has a minimum above
        // its maximum.
        val subConstraints = if (width == constraints.maxWidth) {
            constraints
        } else {
            constraints.copy(minWidth = min(constraints.minWidth, width), maxWidth = width)
        }

        val placeable = measurable.measure(subConstraints)
        // The reported width is clamped back into the parent's range, so a narrowed child still
        // occupies at least minWidth; its height passes through unchanged.
        val w = constraints.constrainWidth(placeable.width)
        val h = placeable.height
        layout(w, h) { placeable.placeRelative(0, 0) }
    }
}

@Composable
fun Modifier.balancedLineBreak(
    text: String, style: TextStyle, maxLines: Int,
): Modifier {
    // Keyed on the string, so the wrapper is rebuilt only when the text changes.
    val annotated = remember(text) { AnnotatedString(text) }
    return balancedLineBreak(annotated, style, maxLines)
}

/**
 * Finds the narrowest width that keeps the same line count as [maxWidth], preferring a width
 * at a word boundary as long as it does not leave a shorter last line.
 */
fun balancedWrapWidth(
    text: String,
    maxWidth: Int,
    measure: (Int) -> TextLayoutResult,
): Int {
    val cap = measure(maxWidth)
    val targetLines = cap.lineCount
    // A single line has nothing to balance, and text that already overflows at full width keeps
    // maxWidth too; otherwise targetLines is the line count to preserve.
    if (targetLines <= 1 || cap.hasVisualOverflow) return maxWidth

    fun fits(r: TextLayoutResult): Boolean {
        return r.lineCount == targetLines && !r.hasVisualOverflow
    }

    // Binary search for the smallest width with the same line count.
    var lo = 1
    var hi = maxWidth
    // hi always holds a fitting width, starting from maxWidth, which the check above showed fits.
    // For maxWidth 300, the first probe is 150: if it keeps the line count, hi becomes 150,
    // otherwise lo becomes 151.
    while (lo < hi) {
        val mid = (lo + hi) / 2
        if (fits(measure(mid))) hi = mid else lo = mid + 1
    }

    val fallback = measure(hi)
    // The tightest layout's last line sets the bar for later candidates. Text with no space, or
    // whose first space is at index 0, skips this step and returns hi.
    fallback.lastLineChars().let { minimumLastLine ->
        if (text.indexOf(' ') <= 0) return@let

        // Laid out without a width limit, the text gives the x offset where each word ends.
        val naturalWidth = measure(Int.MAX_VALUE)
        // Candidates are the offsets of spaces that follow a non-space, rounded up, kept between
        // hi and maxWidth, and tried narrowest first.
        val width = text.indices
            .filter { it > 0 && text[it] == ' ' && text[it - 1] != ' ' }
            .map { ceil(naturalWidth.getHorizontalPosition(it, usePrimaryDirection = true)).toInt() }
            .filter { hi <= it && it <= maxWidth }
            .distinct()
            .sorted()
            .firstNotNullOfOrNull { width ->
                val result = measure(width)
                if (!fits(result)) return@firstNotNullOfOrNull null
                val lastLineChars = result.lastLineChars()
                // Example: if the fallback's last line has 4 characters, a candidate leaving 2 is
                // rejected, while one leaving 3 or 5 is taken.
                when {
                    lastLineChars >= 3 -> width
                    lastLineChars >= minimumLastLine -> width
                    else -> null
                }
            }
            ?: return@let

        return width
    }

    // With no acceptable word-boundary width, the binary-search result stands.
    return hi
}

/**
 * Counts the non-whitespace characters between the last line's start and its visible end.
 */
fun TextLayoutResult.lastLineChars(): Int {
    val line = lineCount - 1
    return layoutInput.text.text
        .substring(getLineStart(line), getLineEnd(line, visibleEnd = true))
        .count { !it.isWhitespace() }
}

/**
 * Measures the child with unbounded height, then places it so its first baseline lands at baseline
 * pixels, and reports height clamped to the constraints. Example: with baseline 20 and a child
 * baseline of 16, the child moves down 4. A child without a first baseline is placed at the top at
 * its own height.
 */
fun Modifier.pinFirstBaseline(baseline: Int, height: Int): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(
            constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity),
        )

        val firstBaseline = placeable[FirstBaseline]
        if (firstBaseline == AlignmentLine.Unspecified) {
            layout(placeable.width, constraints.constrainHeight(placeable.height)) {
                placeable.placeRelative(0, 0)
            }
        } else {
            layout(placeable.width, constraints.constrainHeight(height)) {
                placeable.placeRelative(0, baseline - firstBaseline)
            }
        }
    }

@Composable
fun rememberSingleLineMetrics(style: TextStyle): Pair<Int, Int> {
    val measurer = rememberTextMeasurer()
    return remember(measurer, style) {
        // One line of a fixed two-character CJK sample gives the style's first baseline, rounded
        // to whole pixels, and its line height in pixels. Both are recomputed only when the
        // measurer or style changes.
        val result = measurer.measure("占位", style = style, maxLines = 1)
        result.firstBaseline.roundToInt() to result.size.height
    }
}
