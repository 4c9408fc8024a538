package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** The app's button colours: brand container, anti text; greyed when disabled. */
val universalButtonColors: ButtonColors
    @Composable get() = ButtonDefaults.buttonColors(
        containerColor = MyukoTheme.colorScheme.brandColor,
        contentColor = MyukoTheme.colorScheme.textAndIconColorAnti,
        disabledContainerColor = MyukoTheme.colorScheme.brandColorDisabled,
        disabledContentColor = MyukoTheme.colorScheme.textAndIconColorAnti,
    )

/**
 * The app's main button: [text] (or [content]) on the brand colour, or on [gradientBrush]; while
 * [isLoading] a spinner takes the label's place and clicks are ignored.
 */
@Composable
fun UniversalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
    shape: Shape = MyukoTheme.shapes.medium,
    colors: ButtonColors = universalButtonColors,
    border: BorderStroke? = null,
    gradientBrush: Brush? = null,
    content: @Composable RowScope.() -> Unit = { if (text != null) SingleText(text, color = Color.Unspecified) },
) {
    Button(
        onClick = { if (!isLoading) onClick() },
        modifier = if (gradientBrush != null && enabled) modifier.background(gradientBrush, shape) else modifier,
        enabled = enabled,
        shape = shape,
        colors = if (gradientBrush != null && enabled) colors.copy(containerColor = Color.Transparent) else colors,
        border = border,
        contentPadding = contentPadding,
    ) {
        if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), color = colors.contentColor, strokeWidth = 2.dp)
        else content()
    }
}

/** A compact [UniversalButton]. */
@Composable
fun SmallButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    enabled: Boolean = true,
    shape: Shape = MyukoTheme.shapes.small,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
    colors: ButtonColors = universalButtonColors,
    content: @Composable RowScope.() -> Unit = { if (text != null) SingleText(text, color = Color.Unspecified) },
) = UniversalButton(
    onClick = onClick, modifier = modifier, enabled = enabled, shape = shape,
    contentPadding = contentPadding, colors = colors, content = content,
)
