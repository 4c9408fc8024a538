/*
 * Gives the app one button in two looks. AppButtonStyle holds the padding, the text style and the
 * filled flag. AppButtonStyles builds two presets that are read during composition, because they
 * take their typography from MyukoTheme. AppButton chooses material3 Button or OutlinedButton from
 * the flag and passes the style's text style to the content.
 */
package com.yy.myuko.shared.presentation.widget.button

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalTextStyle
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** How an [AppButton] looks: [filled] in the brand colour or an outlined secondary one. */
data class AppButtonStyle(
    val contentPadding: PaddingValues,
    val textStyle: TextStyle,
    val filled: Boolean,
)

object AppButtonStyles {
    val mediumFilled: AppButtonStyle
        @Composable get() = AppButtonStyle(PaddingValues(horizontal = 16.dp, vertical = 8.dp), MyukoTheme.typography.bodyMedium, filled = true)

    val mediumSecondary: AppButtonStyle
        @Composable get() = AppButtonStyle(PaddingValues(horizontal = 16.dp, vertical = 8.dp), MyukoTheme.typography.bodyMedium, filled = false)
}

/** The app's button in one of the [AppButtonStyles]. */
@Composable
fun AppButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: AppButtonStyle = AppButtonStyles.mediumFilled,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Providing LocalTextStyle here means any Text inside content with no style of its own takes
    // style.textStyle; content still runs with the button's RowScope as receiver.
    val inner: @Composable RowScope.() -> Unit = {
        CompositionLocalProvider(LocalTextStyle provides style.textStyle) { content() }
    }
    if (style.filled) {
        // Filled look: brand-coloured container with the theme's anti text colour on it.
        Button(
            onClick = onClick, modifier = modifier, enabled = enabled, shape = MyukoTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(
                containerColor = MyukoTheme.colorScheme.brandColor,
                contentColor = MyukoTheme.colorScheme.textAndIconColorAnti,
            ),
            contentPadding = style.contentPadding, content = inner,
        )
    } else {
        // Outlined look: a 1dp component border and primary text colour; the container keeps
        // material3's outlined default.
        OutlinedButton(
            onClick = onClick, modifier = modifier, enabled = enabled, shape = MyukoTheme.shapes.medium,
            border = BorderStroke(1.dp, MyukoTheme.colorScheme.componentBorder),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MyukoTheme.colorScheme.textAndIconColorPrimary),
            contentPadding = style.contentPadding, content = inner,
        )
    }
}
