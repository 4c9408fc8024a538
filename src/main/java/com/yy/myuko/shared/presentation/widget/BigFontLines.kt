/*
 * Picks line limits from the user's font scale, and measures how tall a given number of text lines
 * is for a style.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp

@Composable
@ReadOnlyComposable
fun rememberBigFontMaxLines(normal: Int = 1, big: Int = 2): Int =
    bigFontMaxLines(LocalDensity.current.fontScale, normal, big)

/**
 * Only scales above 1.001 get big; anything at or below that, including the default 1.0, gets
 * normal.
 */
fun bigFontMaxLines(fontScale: Float, normal: Int = 1, big: Int = 2): Int =
    if (fontScale > 1.001f) big else normal

@Composable
fun rememberTextLinesHeight(style: TextStyle, lines: Int): Dp {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Height depends on density and font scale, so both are keys. A lines value below 1 still
    // measures one line of a CJK glyph, and the pixel height is converted to Dp.
    return remember(measurer, style, lines, density.density, density.fontScale) {
        with(density) {
            measurer.measure(
                text = List(lines.coerceAtLeast(1)) { "国" }.joinToString("\n"),
                style = style,
                maxLines = lines.coerceAtLeast(1)
            ).size.height.toDp()
        }
    }
}
