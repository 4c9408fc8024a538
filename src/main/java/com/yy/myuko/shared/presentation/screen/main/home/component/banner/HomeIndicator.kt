package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * The banner's page dots: [count] dots of [size], [spacing] apart, the one at [index] in
 * [activeColor]. Unspecified colours fall back to white and half-transparent white; sizes pass the
 * indicator guards.
 */
@Composable
fun HomeIndicator(
    index: Int,
    count: Int,
    activeColor: Color,
    inactiveColor: Color,
    spacing: Dp,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    if (count <= 0) return
    val active = sanitizeBannerColor(activeColor, Color.White)
    val inactive = sanitizeBannerColor(inactiveColor, Color.White.copy(alpha = 0.5f))
    val dot = sanitizeBannerDp(size, BannerIndicatorDefaultDotSize, BannerIndicatorMaxDotSize)
    val space = sanitizeBannerDp(spacing, BannerIndicatorDefaultSpace, BannerIndicatorMaxSpace)
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(space),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(count) { i ->
            Box(Modifier.size(dot).background(if (i == index) active else inactive, CircleShape))
        }
    }
}
