/*
 * Sizes of the banner frames: the full-bleed (immersive) frame per window shape, its end bleed and
 * image request width, and the centred card of the card style.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/** How far the page content below an immersive banner overlaps its bottom. */
val ImmersiveContentOverlap: Dp = 24.dp

/** Windows whose short edge reaches this request one image width for both orientations. */
val FULL_BLEED_STABLE_REQUEST_MIN_SHORT_EDGE: Dp = 600.dp

/** Window shapes the full-bleed frame is sized for. */
enum class ImmersiveBannerMode { Phone, TabletPortrait, Landscape }

/**
 * The full-bleed frame for a [screenWidth] wide banner. Phones use the phone aspect ratio and reach
 * at least [reservedBottom] plus the content overlap (where a card banner would end); tablets in
 * portrait use theirs; landscape takes its fraction of [topPadding] (the available height), capped.
 */
@Composable
internal fun immersiveBannerFrame(
    screenWidth: Dp,
    topPadding: Dp,
    bleed: BannerFrameSpec.FullBleed,
    reservedBottom: Dp,
): ImmersiveBannerFrame {
    val containerSize = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    val shortEdge = with(density) { min(containerSize.width, containerSize.height).toDp() }
    val mode = when {
        containerSize.width > containerSize.height -> ImmersiveBannerMode.Landscape
        shortEdge >= FULL_BLEED_STABLE_REQUEST_MIN_SHORT_EDGE -> ImmersiveBannerMode.TabletPortrait
        else -> ImmersiveBannerMode.Phone
    }
    val height = when (mode) {
        ImmersiveBannerMode.Phone ->
            max((screenWidth / bleed.phoneAspectRatio).value, (reservedBottom + ImmersiveContentOverlap).value).dp
        ImmersiveBannerMode.TabletPortrait -> screenWidth / bleed.tabletPortraitAspectRatio
        ImmersiveBannerMode.Landscape -> {
            val available = if (topPadding.value.isFinite() && topPadding > 0.dp) {
                topPadding
            } else {
                with(density) { containerSize.height.toDp() }
            }
            (available * bleed.landscapeHeightFraction).coerceAtMost(bleed.landscapeMaxHeight)
        }
    }
    return ImmersiveBannerFrame(mode, height, screenWidth)
}

/** Pixels the banner bleeds past its box to reach the scaffold's end edge; 0 when it already does. */
fun fullBleedEndBleedPx(windowWidthPx: Int, maxWidthPx: Int): Int =
    (windowWidthPx - maxWidthPx).coerceAtLeast(0)

/**
 * Width to request a full-bleed image at. On windows with a short edge of at least
 * [minShortEdgePx] the long edge is requested, so turning the device does not load the image again.
 */
fun fullBleedRequestWidthPx(widthPx: Int, containerWidthPx: Int, containerHeightPx: Int, minShortEdgePx: Int): Int {
    val shortEdge = min(containerWidthPx, containerHeightPx)
    if (shortEdge <= 0 || shortEdge < minShortEdgePx) return widthPx
    return max(widthPx, max(containerWidthPx, containerHeightPx))
}

/** Top of the card: below the header and [gap]. */
fun tencentCardTop(headerHeight: Dp, gap: Dp): Dp = headerHeight + gap

/**
 * Size of the centred card: the width less [pageSpacing] on each side at the banner's
 * [aspectRatio] (16:9 while unknown), no taller than [maxHeightFraction] of [height].
 */
fun tencentBannerCardSize(
    maxWidth: Dp,
    height: Dp,
    pageSpacing: Dp,
    aspectRatio: Float?,
    maxHeightFraction: Float,
): DpSize {
    val ratio = sanitizePositiveFloat(aspectRatio ?: (16f / 9f), 16f / 9f, 0.75f, 4f)
    val width = (maxWidth - pageSpacing * 2).coerceAtLeast(0.dp)
    val cardHeight = width / ratio
    val cap = if (height.value.isFinite() && height > 0.dp) height * maxHeightFraction else cardHeight
    return if (cardHeight > cap) DpSize(cap * ratio, cap) else DpSize(width, cardHeight)
}

/** Bottom of a card banner of [aspectRatio] below the header, as [tencentBannerCardSize] sizes it. */
fun tencentBannerCardBottom(
    screenWidth: Dp,
    topPadding: Dp,
    headerHeight: Dp,
    content: Dp,
    inset: Dp,
    aspectRatio: Float,
): Dp {
    val size = tencentBannerCardSize(screenWidth, topPadding, inset, aspectRatio, BannerFrameSpec.Card().maxHeightFraction)
    return tencentCardTop(headerHeight, content) + size.height
}
