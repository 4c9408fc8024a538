/*
 * Renders a one-line title row made of an optional thin colored bar, an optional remotely loaded
 * icon and the body-large text, in that order. The parts are spaced by the theme's extra-small
 * padding and centered vertically. Each optional part is drawn only when its argument is non-null.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.LocalImageLoader
import com.yy.myuko.core.ui.foundation.widgets.rememberAsyncImagePainter

@Composable
fun RankTitle(
    text: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    iconUrl: String? = null,
) {
    val colorScheme = MyukoTheme.colorScheme
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (color != null) {
            // Color.Unspecified asks for the theme's brand color, while a null color hides the bar
            // entirely.
            val indicatorColor = if (color == Color.Unspecified) colorScheme.brandColor else color
            Box(
                modifier = Modifier
                    .height(14.dp)
                    .width(2.dp)
                    .background(
                        color = indicatorColor,
                        shape = MyukoTheme.shapes.extraSmall,
                    ),
            )

        }

        if (iconUrl != null) {
            // The painter loads the URL through the image loader supplied by the LocalImageLoader
            // composition local.
            val imageLoader = LocalImageLoader.current
            val icon = rememberAsyncImagePainter(
                iconUrl, imageLoader
            )

            // An Unspecified tint keeps the image's own colors, and a null content description
            // leaves the icon out of accessibility announcements.
            Icon(
                painter = icon,
                tint = Color.Unspecified,
                contentDescription = null,
            )
        }

        SingleText(
            text = text,
            style = MyukoTheme.typography.bodyLarge,
        )
    }
}
