/*
 * Groups every visual setting of a toast in one value: colours, text styles, shape, shadow, size
 * limits and bottom offset, plus separate padding, size and gap values for text content and icon
 * content.
 */
package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * Being immutable with data-class equality, two equal styles let Compose skip work that reads
 * them.
 */
@Immutable
data class ToastStyle(
    val containerColor: Color,
    val contentTextStyle: TextStyle,
    val contentColor: Color,
    val shape: Shape,
    val padding: Dp,
    val shadowRadius: Dp,
    val shadowColor: Color,
    val maxWidth: Dp,
    val maxLines: Int,
    val bottomOffset: Dp,

    val textContentPadding: PaddingValues,
    val iconContentPadding: PaddingValues,
    val iconSize: Dp,
    val iconTextGap: Dp,
    val iconTextMaxWidth: Dp,
    val iconTextStyle: TextStyle
)
