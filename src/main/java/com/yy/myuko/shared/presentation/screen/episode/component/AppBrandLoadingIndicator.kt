/*
 * Draws a white spinning ring with the app icon centred inside it, or the ring alone when no icon
 * is given. The sizes come in two matching pairs in BufferingLogoDefaults, regular and compact,
 * and nothing checks that the icon fits inside the ring.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 缓冲图标的尺寸：常规与紧凑（进入页骨架）两档。 */
object BufferingLogoDefaults {
    val iconSize: Dp = 36.dp
    val ringSize: Dp = 56.dp
    /**
     * The compact pair is meant to be used together, icon with ring, just as the regular pair
     * above is.
     */
    val compactIconSize: Dp = 24.dp
    val compactRingSize: Dp = 40.dp
}

/** 品牌加载指示：转圈的环，中间放应用图标（没有图标时只有环）。 */
@Composable
fun AppBrandLoadingIndicator(
    iconSize: Dp = BufferingLogoDefaults.iconSize,
    ringSize: Dp = BufferingLogoDefaults.ringSize,
    logoImage: ImageBitmap? = null,
    modifier: Modifier = Modifier,
) {
    // The outer box takes ringSize, so the ring and the icon share one centre; the icon comes
    // later, so it is drawn over the ring.
    Box(modifier.size(ringSize), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(ringSize),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        if (logoImage != null) {
            // The corner radius is a quarter of iconSize, so the rounding scales with either pair:
            // 36.dp gives 9.dp and 24.dp gives 6.dp.
            Image(
                bitmap = logoImage,
                contentDescription = null,
                modifier = Modifier.size(iconSize).clip(RoundedCornerShape(iconSize / 4)),
            )
        }
    }
}
