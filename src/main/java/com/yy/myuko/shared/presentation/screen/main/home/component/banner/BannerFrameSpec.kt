package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Default cap on the full-bleed banner height in landscape. */
internal val ImmersiveLandscapeMaxHeight = 480.dp

/**
 * Frame sizing options for the home banner.
 */
@Immutable
sealed interface BannerFrameSpec {
    /**
     * Full-bleed frame with fixed aspect ratios for phone and tablet portrait. Landscape takes
     * landscapeHeightFraction of the height, capped at landscapeMaxHeight.
     */
    data class FullBleed(
        val phoneAspectRatio: Float = 1.031915f,
        val tabletPortraitAspectRatio: Float = 3f / 2f,
        val landscapeHeightFraction: Float = .58f,
        val landscapeMaxHeight: Dp = ImmersiveLandscapeMaxHeight,
    ) : BannerFrameSpec

    /** Banner card capped at a fraction of the available height. */
    data class Card(
        val maxHeightFraction: Float = .55f,
    ) : BannerFrameSpec

    /** Banner slider with a fixed aspect ratio, capped at a fraction of the available height. */
    data class Slider(
        val aspectRatio: Float = 2.2222223f,
        val maxHeightFraction: Float = .5f,
    ) : BannerFrameSpec
}
