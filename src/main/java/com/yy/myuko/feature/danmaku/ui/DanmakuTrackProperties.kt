package com.yy.myuko.feature.danmaku.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import com.yy.myuko.feature.danmaku.config.DanmakuStyle

/**
 * The spacing of danmaku tracks: [verticalPadding] (dp) above and below each danmaku's text. The
 * default gives a track the same 4 dp of room the built-in host ([DanmakuHostState]) leaves.
 */
@Immutable
data class DanmakuTrackProperties(
    val verticalPadding: Float = 2f,
) {
    companion object {
        val Default = DanmakuTrackProperties()
    }
}

/** A danmaku measured but never shown: how high [dummyDanmaku]'s text is, in px. */
class DummyDanmaku(val danmakuHeight: Float)

/** Measures [text] as a danmaku in [style] (its font size and weight over [baseStyle]). */
fun dummyDanmaku(
    measurer: TextMeasurer,
    baseStyle: TextStyle,
    style: DanmakuStyle,
    text: String,
): DummyDanmaku {
    val textStyle = baseStyle.merge(TextStyle(fontSize = style.fontSize, fontWeight = style.fontWeight))
    return DummyDanmaku(measurer.measure(text, textStyle).size.height.toFloat())
}
