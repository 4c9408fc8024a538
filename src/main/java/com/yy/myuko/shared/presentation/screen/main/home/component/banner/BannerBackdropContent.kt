/*
 * What a banner backdrop is drawn from, and the per-url colour caches it reads. Colours are
 * sampled once per url from a small copy of the image (BannerDominantColorSamplingEffect) and
 * kept in snapshot state, so readers in composition and drawing follow them as they land.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.size.Size
import com.yy.myuko.core.ui.foundation.widgets.LocalImageLoader
import com.yy.myuko.core.ui.foundation.widgets.sampleArgbGrid

/** Per-url values (colours, ratios) in snapshot state. */
@Stable
class BannerUrlCache<T : Any> internal constructor() {
    private val entries = mutableStateMapOf<String, T>()

    operator fun get(url: String): T? = entries[url]

    fun contains(url: String): Boolean = entries.containsKey(url)

    fun put(url: String, value: T) {
        entries[url] = value
    }
}

/** Dominant colour of each banner image, darkened for white text. */
internal val BannerDominantColors = BannerUrlCache<Color>()

/** Surface colour of each banner image: pale for light covers, else the darkened dominant colour. */
internal val BannerSurfaceColors = BannerUrlCache<Color>()

/** Mean ARGB of the top third of each banner image, where the header sits. */
internal val BannerTopColors = BannerUrlCache<Int>()

/** Side of the small image the colours are sampled from (the samplers read 32×32 pixels). */
private const val BannerSampleSide = 32

/** The current banner page's colour or image, for drawing the backdrop. */
@Stable
class BannerBackdropContent internal constructor(
    private val urls: List<String>,
    private val pagerState: PagerState,
) {
    /** Url of the current page's image; null for an empty list. */
    fun currentUrl(): String? = urls.getOrNull(actualBannerIndex(pagerState, urls.size))

    /** Surface colour at the pager's scroll position, blended between neighbouring pages. */
    fun colorAtScroll(): Color = bannerColorAtScroll(
        urls.map { BannerSurfaceColors[it] ?: BannerFallbackColor },
        pagerState.currentPage,
        pagerState.currentPageOffsetFraction,
    )
}

/** Backdrop content of [urls] as [pagerState] scrolls; null when the style has no backdrop. */
@Composable
fun rememberBannerBackdropContent(
    spec: BannerBackdropSpec,
    urls: List<String>,
    pagerState: PagerState,
): BannerBackdropContent? {
    val fill = spec.fill
    return remember(fill, urls, pagerState) {
        if (fill == BannerBackdropFill.None) null else BannerBackdropContent(urls, pagerState)
    }
}

/**
 * Header backdrop colour over the banner at [url]: the surface colour under a solid backdrop, the
 * dominant colour lightened like the image under a blurred one; null while not sampled or
 * without a backdrop.
 */
fun bannerHeaderBackdropArgbFor(spec: BannerBackdropSpec, url: String): Int? = when (spec.fill) {
    BannerBackdropFill.None -> null
    BannerBackdropFill.Solid -> BannerSurfaceColors[url]?.toArgb()
    BannerBackdropFill.Blur -> BannerDominantColors[url]?.let { blurHeaderBackdropArgb(it.toArgb(), spec.blurLighten) }
}

/** Samples the colours of each of [imageUrls] not sampled yet, from a small copy of the image. */
@Composable
fun BannerDominantColorSamplingEffect(imageUrls: List<String>) {
    val loader = LocalImageLoader.current
    val context = LocalPlatformContext.current
    LaunchedEffect(imageUrls, loader) {
        imageUrls.distinct().forEach { url ->
            val needsTopColor = !BannerTopColors.contains(url)
            sampleBannerColorsFromSmallImage(
                url = url,
                needsDominantColor = !bannerSampledColorsKnown(url),
                needsTopColor = needsTopColor,
                loadSmallImage = {
                    if (url.isBlank()) {
                        null
                    } else {
                        loader.execute(
                            ImageRequest.Builder(context)
                                .data(url)
                                .size(Size(BannerSampleSide, BannerSampleSide))
                                .build(),
                        ).image
                    }
                },
                toPixels = { sampleArgbGrid(BannerSampleSide, BannerSampleSide) },
            )
        }
    }
}
