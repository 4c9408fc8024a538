package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage

/**
 * A round user avatar [size] dp wide, cropped to a circle. [slotKey] names the image's place on
 * screen for the image log; [bordered] outlines the circle.
 */
@Composable
fun UserAvatar(
    avatarUrl: String?,
    size: Int = 40,
    slotKey: String? = null,
    bordered: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val base = modifier.size(size.dp).clip(CircleShape)
    AsyncImage(
        model = avatarUrl,
        contentDescription = null,
        modifier = if (bordered) base.border(1.dp, MyukoTheme.colorScheme.bgColorPage, CircleShape) else base,
        contentScale = ContentScale.Crop,
        logKey = slotKey,
    )
}
