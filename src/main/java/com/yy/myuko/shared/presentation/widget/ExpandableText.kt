/*
 * Shows a string clamped to a line count, with a clickable action (label plus optional icon) that
 * switches between collapsed and expanded views. ExpandableText holds the expanded flag, which
 * lives in internal state unless the caller passes `expanded`, along with a shared text measurer.
 * It hands both to ExpandableTextLayout. That layout measures the full text first to decide
 * whether an action is needed, measures the action, then shortens the body with collapsedText.
 * collapsedText uses a binary search in longestFittingCollapsedText. Finally, actionPosition
 * places the action either on the last body line's baseline or below the body.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = 3,
    initiallyExpanded: Boolean = false,
    expanded: Boolean? = null,
    showFullText: Boolean = false,
    style: ExpandableTextStyle = ExpandableTextDefaults.style(),
    onExpandedChange: ((Boolean) -> Unit)? = null,
) {
    // Throws IllegalArgumentException for zero or negative values, before any state is created.
    require(maxLines > 0) { "maxLines must be greater than 0." }

    // Keyed on text and initiallyExpanded, so passing a new string resets the internal flag to
    // initiallyExpanded.
    val internalExpanded = remember(text, initiallyExpanded) { mutableStateOf(initiallyExpanded) }
    // A non-null expanded makes the component controlled, and the internal state is then ignored
    // for display.
    val isExpanded = expanded ?: internalExpanded.value
    val textMeasurer = rememberTextMeasurer()
    // Remembered per measurer so the same TextMeasure instance is reused across recompositions.
    val textMeasure = remember(textMeasurer) {
        object : TextMeasure {
            override fun invoke(
                value: String,
                measureStyle: TextStyle,
                constraints: Constraints,
                maxLines: Int,
            ): TextLayoutResult {
                // Clip overflow with soft wrap; when the line cap cuts text off, hasVisualOverflow
                // is set, which fitsCollapsedText relies on.
                return textMeasurer.measure(
                    text = AnnotatedString(value),
                    style = measureStyle,
                    overflow = TextOverflow.Clip,
                    softWrap = true,
                    maxLines = maxLines,
                    constraints = constraints,
                )
            }
        }
    }
    // In controlled mode only the callback fires, so the caller must feed the new value back
    // through expanded or nothing changes on screen.
    val toggleExpanded: () -> Unit = remember(isExpanded, expanded, internalExpanded, onExpandedChange) {
        {
            val nextExpanded = !isExpanded
            if (expanded == null) {
                internalExpanded.value = nextExpanded
            }
            onExpandedChange?.invoke(nextExpanded)
        }
    }

    ExpandableTextLayout(
        text = text,
        expanded = isExpanded,
        maxLines = maxLines,
        showFullText = showFullText,
        style = style,
        textMeasure = textMeasure,
        toggleExpanded = toggleExpanded,
        modifier = modifier,
    )
}

@Composable
private fun ExpandableTextLayout(
    text: String,
    expanded: Boolean,
    maxLines: Int,
    showFullText: Boolean,
    style: ExpandableTextStyle,
    textMeasure: TextMeasure,
    toggleExpanded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Subcomposition is needed because the action's measured width must be known before the
    // collapsed text can be chosen.
    SubcomposeLayout(modifier = modifier) { constraints ->
        val measurePolicyConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Unlimited lines at the available width gives the natural line count. Minimum constraints
        // were dropped so the text is measured at its own size.
        val measuredFullText = textMeasure(
            text,
            style.textStyle,
            measurePolicyConstraints,
            Int.MAX_VALUE,
        )

        // Text that already fits needs no action, unless showFullText forces one. Example:
        // maxLines 3 and text wrapping to 2 lines gives a plain Text with no action.
        if (!showFullText && measuredFullText.lineCount <= maxLines) {
            val fullPlaceable = subcompose(ExpandableTextSlot.Text) {
                Text(
                    text = text,
                    overflow = TextOverflow.Clip,
                    style = style.textStyle,
                )
            }
                .first()
                .measure(measurePolicyConstraints)

            // constrainTo still honours the incoming minimum and maximum, so the reported size may
            // differ from the placeable's.
            return@SubcomposeLayout layout(
                width = constrainTo(fullPlaceable.width, constraints.minWidth, constraints.maxWidth),
                height = constrainTo(fullPlaceable.height, constraints.minHeight, constraints.maxHeight),
            ) { fullPlaceable.placeRelative(0, 0) }
        }

        // The same gap is reserved when shortening the text and is checked again when deciding
        // whether the action fits on the last line.
        val spacingFallback = if (expanded) {
            style.expandedActionSpacing.roundToPx()
        } else {
            style.collapsedActionSpacing.roundToPx()
        }
        val actionText = if (expanded) style.expandActionText else style.collapseActionText
        val actionImageVector = if (expanded) {
            style.expandedActionImageVector
        } else {
            style.collapsedActionImageVector
        }
        val actionImageTint = if (expanded) {
            style.expandedActionImageTint
        } else {
            style.collapsedActionImageTint
        }
        // Measured with minWidth 0 so the action keeps its intrinsic width, which
        // buildCollapsedText needs.
        val actionPlaceable = subcompose(ExpandableTextSlot.Action) {
            ActionContent(
                text = actionText,
                actionTextStyle = style.actionTextStyle,
                toggleExpanded = toggleExpanded,
                vector = actionImageVector,
                tint = actionImageTint
            )
        }.first().measure(measurePolicyConstraints.copy(minWidth = 0))

        val displayText = if (expanded) {
            text
        } else {
            buildCollapsedText(
                text = text,
                maxLines = maxLines,
                style = style,
                actionWidth = actionPlaceable.width,
                spacingFallback = spacingFallback,
                constraints = measurePolicyConstraints,
                textMeasure = textMeasure,
            )
        }
        // Expanded text is uncapped; collapsed text is capped at maxLines lines.
        val textMaxLines = if (expanded) Int.MAX_VALUE else maxLines
        val textPlaceable = subcompose(ExpandableTextSlot.Text) {
            Text(
                text = displayText,
                overflow = TextOverflow.Clip,
                maxLines = textMaxLines,
                style = style.textStyle,
            )
        }
            .first()
            .measure(measurePolicyConstraints)
        // A second measurement of the shown text supplies per-line geometry, which the Text
        // placeable does not expose.
        val measuredVisibleText = textMeasure(
            displayText,
            style.textStyle,
            measurePolicyConstraints,
            textMaxLines,
        )

        // Without a text baseline the action's bottom edge is used, so its bottom lines up with
        // the body's last baseline.
        val actionBaseline = actionPlaceable[FirstBaseline].let { baseline ->
            if (baseline == AlignmentLine.Unspecified) actionPlaceable.height else baseline
        }
        // With unbounded width, the action is placed immediately after the text plus the gap.
        val maxWidth = if (measurePolicyConstraints.hasBoundedWidth) {
            measurePolicyConstraints.maxWidth
        } else {
            textPlaceable.width + spacingFallback + actionPlaceable.width
        }
        val position = actionPosition(
            bodyLayout = measuredVisibleText.toExpandableTextLayoutInfo(),
            bodyHeight = textPlaceable.height,
            actionWidth = actionPlaceable.width,
            actionBaseline = actionBaseline,
            spacingFallback = spacingFallback,
            maxWidth = maxWidth,
        )

        // The action can sit below the body, so the layout grows to include it.
        val layoutWidth = max(textPlaceable.width, position.x + actionPlaceable.width)
        val layoutHeight = max(textPlaceable.height, position.y + actionPlaceable.height)
        layout(
            width = constrainTo(layoutWidth, constraints.minWidth, constraints.maxWidth),
            height = constrainTo(layoutHeight, constraints.minHeight, constraints.maxHeight),
        ) {
            textPlaceable.placeRelative(0, 0)
            actionPlaceable.placeRelative(position.x, position.y)
        }
    }
}

/**
 * Always right-aligns the action: x is maxWidth minus actionWidth, floored at 0. Example: maxWidth
 * 300, action 60, spacing 8. A last line ending at 200 needs 268 ≤ 300, so the action fits, and
 * with baseline 50 and action baseline 14, y is 36. A last line ending at 250 needs 318, so y
 * becomes bodyHeight.
 */
internal fun actionPosition(
    bodyLayout: ExpandableTextLayoutInfo,
    bodyHeight: Int,
    actionWidth: Int,
    actionBaseline: Int,
    spacingFallback: Int,
    maxWidth: Int,
): ExpandableTextPosition {
    // With no body lines there is no baseline to align to, so the action sits at the top.
    if (bodyLayout.lineCount == 0) {
        return ExpandableTextPosition(
            x = (maxWidth - actionWidth).coerceAtLeast(0),
            y = 0,
        )
    }

    val lastLine = bodyLayout.lineCount - 1
    val lastLineRight = bodyLayout.getLineRight(lastLine)
    val actionX = (maxWidth - actionWidth).coerceAtLeast(0)
    val fitsOnLastLine = lastLineRight + spacingFallback + actionWidth <= maxWidth

    return if (fitsOnLastLine) {
        val baseline = bodyLayout.getLineBaseline(lastLine).roundToInt()
        ExpandableTextPosition(
            x = actionX,
            y = (baseline - actionBaseline).coerceAtLeast(0),
        )
    } else {
        ExpandableTextPosition(
            x = actionX,
            y = bodyHeight,
        )
    }
}

/**
 * Unpacks the style's ellipsis and text style for collapsedText.
 */
private fun buildCollapsedText(
    text: String,
    maxLines: Int,
    style: ExpandableTextStyle,
    actionWidth: Int,
    spacingFallback: Int,
    constraints: Constraints,
    textMeasure: TextMeasure,
): String = collapsedText(
    text = text,
    maxLines = maxLines,
    ellipsis = style.ellipsis,
    textStyle = style.textStyle,
    actionWidth = actionWidth,
    spacingFallback = spacingFallback,
    constraints = constraints,
    textMeasure = textMeasure,
)

/**
 * Returns one of three results: empty when even the ellipsis cannot fit beside the action, the
 * original text when it fits whole, or the longest prefix that fits with the ellipsis.
 */
internal fun collapsedText(
    text: String,
    maxLines: Int,
    ellipsis: String,
    textStyle: TextStyle,
    actionWidth: Int,
    spacingFallback: Int,
    constraints: Constraints,
    textMeasure: TextMeasure,
): String {
    require(maxLines > 0) { "maxLines must be greater than 0." }

    val reservedActionWidth = actionWidth + spacingFallback
    if (
        !fitsCollapsedText(
            text = ellipsis,
            maxLines = maxLines,
            textStyle = textStyle,
            reservedActionWidth = reservedActionWidth,
            constraints = constraints,
            textMeasure = textMeasure,
        )
    ) {
        // An empty body leaves only the action visible.
        return ""
    }

    if (
        fitsCollapsedText(
            text = text,
            maxLines = maxLines,
            textStyle = textStyle,
            reservedActionWidth = reservedActionWidth,
            constraints = constraints,
            textMeasure = textMeasure,
        )
    ) {
        return text
    }

    return longestFittingCollapsedText(
        text = text,
        ellipsis = ellipsis,
    ) { candidate ->
        fitsCollapsedText(
            text = candidate,
            maxLines = maxLines,
            textStyle = textStyle,
            reservedActionWidth = reservedActionWidth,
            constraints = constraints,
            textMeasure = textMeasure,
        )
    }
}

/**
 * An unbounded maximum only enforces the minimum.
 */
private fun constrainTo(value: Int, min: Int, max: Int): Int {
    return if (max == Constraints.Infinity) {
        value.coerceAtLeast(min)
    } else {
        value.coerceIn(min, max)
    }
}

@Composable
private fun ActionContent(
    text: String,
    actionTextStyle: TextStyle,
    toggleExpanded: () -> Unit,
    vector: ImageVector?,
    tint: Color
) {
    // The whole row is the click target. Its indication comes from the focus-ring composition
    // local, and no interaction source is supplied.
    Row(
        modifier = Modifier.clickable(
            interactionSource = null,
            indication = LocalFocusRingOnlyIndication.current,
            enabled = true,
            onClick = toggleExpanded
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.wrapContentSize(),
            overflow = TextOverflow.Clip,
            maxLines = 1,
            style = actionTextStyle,
        )
        // The icon is drawn only when a vector is given, and it reuses the label as its content
        // description.
        vector?.let {
            Spacer(Modifier.width(MyukoTheme.paddings.extraSmall / 2))
            Icon(
                imageVector = it,
                contentDescription = text,
                modifier = Modifier.size(16.dp),
                tint = tint,
            )
        }
    }
}

/**
 * Fits only when the text stays within maxLines without visual overflow and the last line's right
 * edge plus the reserved action width is within maxWidth.
 */
private fun fitsCollapsedText(
    text: String,
    maxLines: Int,
    textStyle: TextStyle,
    reservedActionWidth: Int,
    constraints: Constraints,
    textMeasure: TextMeasure,
): Boolean {
    val measurement = textMeasure(
        text,
        textStyle,
        constraints,
        maxLines,
    )
    if (measurement.hasVisualOverflow || measurement.lineCount > maxLines) return false
    // A measurement with no lines has no last line to check, so it passes.
    if (measurement.lineCount == 0) return true

    val measuredBodyWidth = measurement.getLineRight(measurement.lineCount - 1)
    return measuredBodyWidth + reservedActionWidth <= constraints.maxWidth
}

/**
 * Returns empty when even the bare ellipsis fails, otherwise at least the ellipsis.
 */
internal fun longestFittingCollapsedText(
    text: String,
    ellipsis: String,
    fits: (String) -> Boolean,
): String {
    if (!fits(ellipsis)) return ""

    var lowerCharacterIndex = 0
    var upperCharacterIndex = text.length
    var bestText = ellipsis

    // Binary search for the longest prefix that still fits together with the ellipsis.
    while (lowerCharacterIndex <= upperCharacterIndex) {
        // The search assumes that once a prefix fails, every longer prefix also fails. Example:
        // with length 10 it tries 5 first, then moves to 8 on success or 2 on failure.
        val characterIndex = (lowerCharacterIndex + upperCharacterIndex) / 2
        // trimEnd keeps trailing spaces of the prefix from sitting before the ellipsis.
        val candidate = text.take(characterIndex).trimEnd() + ellipsis
        if (fits(candidate)) {
            bestText = candidate
            lowerCharacterIndex = characterIndex + 1
        } else {
            upperCharacterIndex = characterIndex - 1
        }
    }

    return bestText
}

/**
 * Adapts a TextLayoutResult to the three members actionPosition reads.
 */
private fun TextLayoutResult.toExpandableTextLayoutInfo(): ExpandableTextLayoutInfo {
    return object : ExpandableTextLayoutInfo {
        override val lineCount: Int = this@toExpandableTextLayoutInfo.lineCount

        override fun getLineBaseline(lineIndex: Int): Float {
            return this@toExpandableTextLayoutInfo.getLineBaseline(lineIndex)
        }

        override fun getLineRight(lineIndex: Int): Float {
            return this@toExpandableTextLayoutInfo.getLineRight(lineIndex)
        }
    }
}
