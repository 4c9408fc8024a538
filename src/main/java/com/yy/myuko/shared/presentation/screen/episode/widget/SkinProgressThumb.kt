/*
 * Shows a remote image as the thumb of a progress bar and swaps it for a plain colored circle once
 * loading fails. A failure flag in composition state, set from AsyncImage's error callback, picks
 * between the two branches, and a new url starts again from the image.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage

/** 皮肤进度条 thumb 的默认边长。 */
val SkinProgressThumbSize: Dp = 24.dp

/**
 * 皮肤进度条 thumb：加载 [url] 的图片；加载失败时画一个 [fallbackDotDiameter] 的 [fallbackColor] 圆点。
 */
@Composable
fun SkinProgressThumb(
    url: String,
    size: Dp = SkinProgressThumbSize,
    modifier: Modifier = Modifier,
    fallbackDotDiameter: Dp = 12.dp,
    fallbackColor: Color = Color.White,
    contentDescription: String? = null,
    itemPadding: Dp = 0.dp,
) {
    // Keyed by url, so a different url resets the flag and an earlier failure does not hide the
    // new image.
    var failed by remember(url) { mutableStateOf(false) }
    // Padding goes outside the size square: size 24dp with itemPadding 4dp takes 32dp in all.
    Box(modifier.padding(itemPadding).size(size), contentAlignment = Alignment.Center) {
        if (failed) {
            Box(Modifier.size(fallbackDotDiameter).background(fallbackColor, CircleShape))
        } else {
            AsyncImage(
                url = url,
                contentDescription = contentDescription,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Fit,
                onError = { failed = true },
            )
        }
    }
}
