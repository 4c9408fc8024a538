/*
 * The app's button set. UniversalButton wraps a Material3 Button with brand colours, an optional
 * gradient and a loading spinner. SmallButton is the same button with smaller shape and padding,
 * and it never loads or uses a gradient. The file also has an outlined brand button, a plain
 * spinner, a dialog text button and a "more" icon. Every colour comes from MyukoTheme, so these
 * must be called inside the theme.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.More
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** The app's button colours: brand container, anti text; greyed when disabled. */
val universalButtonColors: ButtonColors
    /**
     * Only the container greys out when disabled; the content keeps the anti colour, so text stays
     * readable on brandColorDisabled.
     */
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
    // Loading does not disable the button, so it keeps its enabled look; the click is simply
    // dropped while isLoading is true.
    Button(
        onClick = { if (!isLoading) onClick() },
        modifier = if (gradientBrush != null && enabled) modifier.background(gradientBrush, shape) else modifier,
        enabled = enabled,
        shape = shape,
        colors = if (gradientBrush != null && enabled) colors.copy(containerColor = Color.Transparent) else colors,
        border = border,
        contentPadding = contentPadding,
    ) {
        // The spinner takes the colors' enabled content colour even when the button is disabled.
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

/** The padding of the small buttons on cards. */
val smallButtonContentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

/** A button with a brand outline and brand text ([text], or [content] as its text). */
@Composable
fun OutLineTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    content: String? = null,
    enabled: Boolean = true,
    shape: Shape = MyukoTheme.shapes.medium,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    textStyle: TextStyle? = null,
    style: TextStyle? = null,
) {
    // One colour drives both the border and the text, so a disabled button dims both together.
    val color = if (enabled) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.brandColorDisabled
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        border = BorderStroke(1.dp, color),
        contentPadding = contentPadding,
    ) {
        // text wins over content, and both null gives an empty label; textStyle wins over style,
        // which wins over bodyMedium.
        SingleText(text ?: content.orEmpty(), color = color, style = textStyle ?: style ?: MyukoTheme.typography.bodyMedium)
    }
}

/** The spinner a button shows in place of its label while its action runs. */
@Composable
fun InButtonSpinner(color: Color, modifier: Modifier = Modifier, size: Dp = 16.dp) =
    CircularProgressIndicator(modifier.size(size), color = color, strokeWidth = 2.dp)

/** A text button in a dialog's body, in the brand colour. */
@Composable
fun DialogTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    TextButton(onClick = onClick, modifier = modifier) {
        // Sets the brand colour on the text itself rather than through the TextButton's colours.
        SingleText(text, color = MyukoTheme.colorScheme.brandColor)
    }

/** The "more" icon button that opens a menu; [expanded] tells whether its menu is open. */
@Composable
fun MoreActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    tooltipText: String = "更多",
) = Icon(
    AppIcons.More,
    contentDescription = null,
    tint = if (expanded) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorPrimary,
    modifier = modifier.size(24.dp).semantics { contentDescription = tooltipText }.clickable(onClick = onClick),
)
