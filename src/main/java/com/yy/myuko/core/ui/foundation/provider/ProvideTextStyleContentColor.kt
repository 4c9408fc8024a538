/*
 * Sets the text style and content color that the composable content below it sees, merging the
 * given style onto the inherited one rather than replacing it.
 */
package com.yy.myuko.core.ui.foundation.provider

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

@Composable
fun ProvideTextStyleContentColor(
    value: TextStyle,
    color: Color = LocalContentColor.current,
    content: @Composable () -> Unit
) {
    // Fields left unspecified in value keep the inherited style's settings.
    val mergedStyle = LocalTextStyle.current.merge(value)
    CompositionLocalProvider(
        LocalTextStyle provides mergedStyle,
        LocalContentColor provides color,
        content = content
    )
}
