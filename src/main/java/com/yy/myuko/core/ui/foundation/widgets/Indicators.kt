package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** An indeterminate spinning ring. */
@Composable
fun RingProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = MyukoTheme.colorScheme.brandColor,
    strokeWidth: Dp = 2.dp,
) {
    CircularProgressIndicator(modifier = modifier, color = color, strokeWidth = strokeWidth)
}

/** The image loader of the app's images; provided at the app root. */
val LocalImageLoader = staticCompositionLocalOf<ImageLoader> { error("No ImageLoader provided") }

/** Colors of loading skeletons. */
object SkeletonColors {
    /** A skeleton block on the page background. */
    fun block(isDark: Boolean): Color = if (isDark) Color(0xFF2A2A2A) else Color(0xFFF0F0F0)

    /** A lighter block, for blocks drawn over other blocks. */
    fun blockLight(isDark: Boolean): Color = if (isDark) Color(0xFF333333) else Color(0xFFF7F7F7)

    /** The shimmer highlight swept over a block. */
    fun shimmerOverBlock(isDark: Boolean): Color = if (isDark) Color(0xFF3A3A3A) else Color(0xFFFAFAFA)
}
