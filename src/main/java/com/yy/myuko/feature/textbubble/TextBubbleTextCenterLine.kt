/*
 * Declares an alignment line and a modifier that reports it at half of the measured height, so a
 * parent can line up siblings with the middle of the bubble's text.
 */
package com.yy.myuko.feature.textbubble

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.layout

// 向父布局暴露气泡文字的垂直中心线。
val TextBubbleTextCenterLine: HorizontalAlignmentLine =
    HorizontalAlignmentLine { parentValue, _ -> parentValue }

fun Modifier.provideTextBubbleTextCenterLine(): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Integer division, so an odd height of 21 gives 10.
    val centerLine = placeable.height / 2
    layout(
        width = placeable.width,
        height = placeable.height,
        alignmentLines = mapOf(TextBubbleTextCenterLine to centerLine),
    ) {
        placeable.place(0, 0)
    }
}
