/*
 * Groups a load-more button's text style, background color, optional border, rounded shape and
 * content padding into one value.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

@Immutable
data class LoadMoreStyle(
    val textStyle: TextStyle,
    val backgroundColor: Color,
    val border: BorderStroke?,
    val shape: RoundedCornerShape,
    val contentPadding: PaddingValues,
)
