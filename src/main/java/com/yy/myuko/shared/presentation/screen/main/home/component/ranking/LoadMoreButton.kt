/*
 * Two composables draw a "load more" control. A tap reaches the caller only as
 * LoadMoreButtonEvent.Clicked through onEvent, whose default does nothing. LoadMoreButton2 builds
 * a LoadMoreStyle from theme values and hands it to the private Button, which maps that style onto
 * UniversalButton and lays out the icon before the label. LoadMoreButton instead puts the label
 * before the icon in a plain clickable Row. Both use a remotely loaded icon when imageUrl is set
 * and a bundled vector otherwise.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.provider.ProvideTextStyleContentColor
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.LocalImageLoader
import com.yy.myuko.core.ui.foundation.widgets.rememberAsyncImagePainter
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRight
import com.yy.myuko.shared.presentation.res.icon.LoadMore
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton
import com.yy.myuko.shared.presentation.widget.universalButtonColors

/**
 * Maps every LoadMoreStyle field onto UniversalButton. The style's background and text colour go
 * in as the first two arguments of copy on the shared default colours, so the remaining colour
 * slots keep their defaults.
 */
@Composable
private fun Button(style: LoadMoreStyle, onClick: () -> Unit,
                   modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    UniversalButton(modifier = modifier,contentPadding = style.contentPadding, shape = style.shape,
        colors = universalButtonColors.copy(style.backgroundColor, style.textStyle.color),
        border = style.border, onClick = onClick) {
        // Provides the style's text style, with its colour as the content colour, so content drawn
        // inside inherits them without passing them itself.
        ProvideTextStyleContentColor(style.textStyle, style.textStyle.color) {
            content()
        }
    }
}

@Composable
fun LoadMoreButton2(imageUrl: String? = null, text: String,
                    onEvent: (LoadMoreButtonEvent) -> Unit = {}) {
    // Fill and border both use bgColorContainer, so the 1 dp border does not stand out from the
    // fill. CircleShape at full width gives a pill shape.
    Button(
        style = LoadMoreStyle(MyukoTheme.typography.bodySmall.copy(
            color = MyukoTheme.colorScheme.textAndIconColorAverage
        ), MyukoTheme.colorScheme.bgColorContainer,
            BorderStroke(1.dp, MyukoTheme.colorScheme.bgColorContainer),
            CircleShape,
            PaddingValues(horizontal = MyukoTheme.paddings.giant, vertical = MyukoTheme.paddings.medium)),
        onClick = { onEvent(LoadMoreButtonEvent.Clicked) },
        modifier = Modifier.fillMaxWidth()
    ) {
        if (imageUrl != null) {
            // A Material3 Icon given a painter is tinted with LocalContentColor by default, so the
            // loaded image is recoloured rather than shown in its own colours.
            Icon(
                painter = rememberAsyncImagePainter(imageUrl, LocalImageLoader.current),
                contentDescription = null
            )
        } else {
            // Color.Unspecified switches tinting off, so the bundled vector keeps its own colours.
            Icon(imageVector = AppIcons.LoadMore, contentDescription = null, tint = Color.Unspecified)
        }
        SingleText(text = text, style = MyukoTheme.typography.bodySmall)
    }
}

@Composable
fun LoadMoreButton(imageUrl: String? = null, text: String,
                   onEvent: (LoadMoreButtonEvent) -> Unit = {}) {
    // With a null interactionSource, clickable creates its own. The visual feedback is whatever
    // LocalFocusRingOnlyIndication currently provides.
    Row(modifier = Modifier.clickable(
        interactionSource = null,
        indication = LocalFocusRingOnlyIndication.current,
        onClick = { onEvent(LoadMoreButtonEvent.Clicked) }
    ).padding(horizontal = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Sets the content colour for both children; the painter-based Icon uses it as its default
        // tint.
        CompositionLocalProvider(
            LocalContentColor provides MyukoTheme.colorScheme.textAndIconColorAverage
        ) {
            SingleText(text = text, style = MyukoTheme.typography.bodySmall)
            if (imageUrl != null) {
                Icon(
                    painter = rememberAsyncImagePainter(imageUrl, LocalImageLoader.current),
                    contentDescription = null
                )
            } else {
                // An unspecified tint keeps the arrow vector's own colours instead of the provided
                // content colour.
                Icon(imageVector = AppIcons.ArrowRight, contentDescription = null,
                    tint = Color.Unspecified)
            }
        }
    }
}
