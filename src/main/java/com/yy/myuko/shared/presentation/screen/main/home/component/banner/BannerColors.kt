/*
 * Derives banner colors from small ARGB pixel arrays and blends them while the banner pager
 * scrolls. Pixels pass through dominantBannerColorArgb, a saturation-weighted hue histogram, and
 * bannerTopMeanArgb, a plain mean of opaque pixels. The results are then adjusted by
 * darkenForWhiteText or lightenForDarkText, which binary-search until a luminance contrast ratio
 * is reached. sampleBannerColorsFromSmallImage loads an image, turns it into pixels treated as 32
 * by 32, and stores the results in BannerDominantColors, BannerSurfaceColors and BannerTopColors
 * keyed by url. bannerColorAtScroll reads such colors back and interpolates between neighbouring
 * pages.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sign

/**
 * Stored whenever pixels are null or sampling finds no usable color.
 */
internal val BannerFallbackColor = Color(0xFF2A2C33)

/**
 * Returns null when the dimensions don't match the array or no pixel qualifies; otherwise it
 * returns the dominant color darkened until white text reaches a contrast of 5.5.
 */
internal fun bannerBackdropColorArgb(
    pixels: IntArray,
    regionWidth: Int,
    regionHeight: Int,
): Int? = dominantBannerColorArgb(pixels, regionWidth, regionHeight)
    ?.let { darkenForWhiteText(it, 5.5f) }

internal fun bannerColorAtScroll(
    colors: List<Color>,
    page: Int,
    pageOffsetFraction: Float,
    fallback: Color = BannerFallbackColor,
): Color {
    if (colors.isEmpty()) return fallback
    // page.mod wraps in both directions, so page -1 with 3 colors picks index 2.
    val current = colors[page.mod(colors.size)]
    // NaN or infinite offsets count as 0, and any other offset is clamped to one page.
    val offset = pageOffsetFraction
        .takeIf { it.isFinite() }
        ?.coerceIn(-1f, 1f)
        ?: 0f
    if (offset == 0f || colors.size == 1) return current

    // The sign picks the neighbour. With 3 colors, page 2 and offset 0.3 blend 30% toward index 0,
    // because (2 + 1) mod 3 = 0. A negative offset blends toward the previous page.
    val neighborDirection = sign(offset).toInt()
    val neighbor = colors[(page + neighborDirection).mod(colors.size)]
    return lerp(current, neighbor, abs(offset))
}

/**
 * Checks only the dominant and surface entries; BannerTopColors is not consulted.
 */
internal fun bannerSampledColorsKnown(url: String): Boolean =
    BannerDominantColors.contains(url) && BannerSurfaceColors.contains(url)

internal fun bannerSurfaceColorArgb(
    dominant: Int?,
    top: Int?,
): Int? = when {
    // A light top region gets a surface lightened for dark text to contrast 10, based on the
    // dominant color, or on the top color when the dominant is null. Otherwise the dominant color
    // is darkened for white text.
    top != null && isLightBannerCover(top) -> lightenForDarkText(dominant ?: top, 10f)
    dominant != null -> darkenForWhiteText(dominant, 5.5f)
    else -> null
}

internal fun bannerTopMeanArgb(
    pixels: IntArray,
    regionWidth: Int,
    regionHeight: Int,
    topFraction: Float = 1f / 3f,
): Int? {
    if (regionWidth <= 0 || regionHeight <= 0 || pixels.size != regionWidth * regionHeight) {
        return null
    }

    // At least one row is sampled. The default third of 32 rows gives ceil(10.67) = 11 rows.
    val sampledRows = ceil(
        regionHeight * topFraction.coerceIn(0f, 1f)
    ).toInt().coerceIn(1, regionHeight)
    var redSum = 0f
    var greenSum = 0f
    var blueSum = 0f
    var count = 0

    repeat(sampledRows) { y ->
        repeat(regionWidth) { x ->
            val pixel = pixels[y * regionWidth + x]
            // Pixels with alpha below 128 are skipped and do not affect count.
            if (pixel ushr 24 < 128) return@repeat
            redSum += ((pixel shr 16) and 0xff) / 255f
            greenSum += ((pixel shr 8) and 0xff) / 255f
            blueSum += (pixel and 0xff) / 255f
            count++
        }
    }
    if (count == 0) return null
    return argbOf(redSum / count, greenSum / count, blueSum / count)
}

internal fun bannerSurfaceColorArgb(
    pixels: IntArray,
    regionWidth: Int,
    regionHeight: Int,
): Int? = bannerSurfaceColorArgb(
    dominant = dominantBannerColorArgb(pixels, regionWidth, regionHeight),
    top = bannerTopMeanArgb(pixels, regionWidth, regionHeight, topFraction = 1f),
)

/**
 * A strength of 0 keeps the source and 1 gives white; mixArgb clamps values outside that range.
 */
internal fun blurHeaderBackdropArgb(sourceColor: Int, strength: Float): Int =
    mixArgb(sourceColor, Color.White.toArgb(), strength)

/**
 * Contrast against black text ranges from 1 for black to 21 for white.
 */
internal fun darkTextContrast(color: Int): Float = (relativeLuminance(color) + .05f) / .05f

internal fun darkenForWhiteText(color: Int, minimumContrast: Float = 4.5f): Int {
    // Alpha is forced opaque so transparent input is judged as an opaque color.
    var pixel = color or 0xFF000000.toInt()
    if (whiteTextContrast(pixel) >= minimumContrast) return pixel

    val red = (pixel shr 16) and 0xff
    val green = (pixel shr 8) and 0xff
    val blue = pixel and 0xff
    // The search scales brightness: factor 0 (black) has contrast 21, so low always meets any
    // target up to 21. Twenty halvings leave the largest passing factor within about 1e-6.
    var low = 0f
    var high = 1f
    repeat(20) {
        val factor = (low + high) / 2f
        val candidate = scaled(red, green, blue, factor)
        if (whiteTextContrast(candidate) >= minimumContrast) low = factor else high = factor
    }
    pixel = scaled(red, green, blue, low)
    return pixel
}

internal fun dominantBannerColorArgb(
    pixels: IntArray,
    regionWidth: Int,
    regionHeight: Int,
    bottomFraction: Float = 1f,
): Int? {
    if (regionWidth <= 0 || regionHeight <= 0 || pixels.size != regionWidth * regionHeight) {
        return null
    }

    val sampledFraction = bottomFraction.coerceIn(0f, 1f)
    // bottomFraction 0.25 with height 32 gives startY 24, so rows 24 to 31 are scanned. Fraction 0
    // is coerced to the last row.
    val startY = (regionHeight * (1f - sampledFraction)).toInt()
        .coerceIn(0, regionHeight - 1)
    // Twelve buckets of 30 degrees of hue each.
    val histogramSize = 12
    val weights = FloatArray(histogramSize)
    val redSums = FloatArray(histogramSize)
    val greenSums = FloatArray(histogramSize)
    val blueSums = FloatArray(histogramSize)
    var neutralRed = 0f
    var neutralGreen = 0f
    var neutralBlue = 0f
    var neutralCount = 0
    for (y in startY until regionHeight) {
        for (x in 0 until regionWidth) {
            val pixel = pixels[y * regionWidth + x]
            if (pixel ushr 24 < 128) continue

            val red = ((pixel shr 16) and 0xff) / 255f
            val green = ((pixel shr 8) and 0xff) / 255f
            val blue = (pixel and 0xff) / 255f
            val maxChannel = maxOf(red, green, blue)
            val minChannel = minOf(red, green, blue)
            val saturation = if (maxChannel <= 0f) {
                0f
            } else {
                (maxChannel - minChannel) / maxChannel
            }
            // Near-black pixels, and bright pixels with low saturation, are ignored entirely.
            if (maxChannel < 0.08f || (maxChannel > 0.92f && saturation < 0.15f)) {
                continue
            }
            // Low-saturation grays are averaged separately and only used when no colorful pixel
            // exists.
            if (saturation < 0.15f) {
                neutralRed += red
                neutralGreen += green
                neutralBlue += blue
                neutralCount++
                continue
            }

            val hue = hueOf(
                red = red,
                green = green,
                blue = blue,
                maxChannel = maxChannel,
                minChannel = minChannel,
            )
            // A hue of 200 maps to bucket 6, since 200/360*12 = 6.67. The coerce keeps the index
            // within 0..11.
            val bucket = (hue / 360f * histogramSize).toInt()
                .coerceIn(0, histogramSize - 1)
            // Weighting by saturation lets vivid pixels dominate both the bucket choice and its
            // weighted-mean color.
            val weight = saturation
            weights[bucket] += weight
            redSums[bucket] += red * weight
            greenSums[bucket] += green * weight
            blueSums[bucket] += blue * weight
        }
    }

    // maxByOrNull keeps the first bucket on ties.
    val bestBucket = weights.indices
        .filter { weights[it] > 0f }
        .maxByOrNull { weights[it] }
    if (bestBucket != null) {
        return argbOf(
            red = redSums[bestBucket] / weights[bestBucket],
            green = greenSums[bestBucket] / weights[bestBucket],
            blue = blueSums[bestBucket] / weights[bestBucket],
        )
    }
    if (neutralCount > 0) {
        return argbOf(
            red = neutralRed / neutralCount,
            green = neutralGreen / neutralCount,
            blue = neutralBlue / neutralCount,
        )
    }
    // Reached when every sampled pixel is transparent, near-black or near-white gray.
    return null
}

/**
 * Moves the source 38.5% of the way toward black.
 */
internal fun immersiveHeaderBackdropArgb(sourceColor: Int): Int =
    mixArgb(sourceColor, Color.Black.toArgb(), .385f)

/**
 * At luminance 0.179 white text scores 1.05/0.229 ≈ 4.59 and black text 0.229/0.05 ≈ 4.58, so this
 * is roughly where black starts to win.
 */
internal fun isLightBannerCover(color: Int): Boolean =
    relativeLuminance(color or 0xFF000000.toInt()) > 0.179f

internal fun lightenForDarkText(color: Int, minimumContrast: Float): Int {
    val opaque = color or 0xFF000000.toInt()
    if (darkTextContrast(opaque) >= minimumContrast) return opaque

    // White (mix 1) has contrast 21, so high always passes any target up to 21. The loop returns
    // about the smallest white mix that reaches the target.
    var low = 0f
    var high = 1f
    repeat(20) {
        val midpoint = (low + high) / 2f
        if (darkTextContrast(mixArgb(opaque, Color.White.toArgb(), midpoint))
            >= minimumContrast
        ) {
            high = midpoint
        } else {
            low = midpoint
        }
    }
    return mixArgb(opaque, Color.White.toArgb(), high)
}

/**
 * The result is always opaque, whatever the input alphas.
 */
internal fun mixArgb(from: Int, to: Int, fraction: Float): Int {
    val clampedFraction = fraction.coerceIn(0f, 1f)
    return argbOf(
        red = mixChannel(from, to, clampedFraction, shift = 16),
        green = mixChannel(from, to, clampedFraction, shift = 8),
        blue = mixChannel(from, to, clampedFraction, shift = 0),
    )
}

/**
 * Each entry is written only when absent, so the first sample for a url wins. A pixel array not
 * sized 32 by 32 fails the size check and stores the fallback.
 */
internal fun recordBannerSampledColors(url: String, pixels: IntArray?) {
    if (!BannerDominantColors.contains(url)) {
        BannerDominantColors.put(
            url,
            pixels
                ?.let {
                    bannerBackdropColorArgb(
                        it,
                        32,
                        32,
                    )
                }
                ?.let(::Color)
                ?: BannerFallbackColor,
        )
    }
    if (!BannerSurfaceColors.contains(url)) {
        BannerSurfaceColors.put(
            url,
            pixels
                ?.let {
                    bannerSurfaceColorArgb(
                        it,
                        32,
                        32,
                    )
                }
                ?.let(::Color)
                ?: BannerFallbackColor,
        )
    }
}

/**
 * Linearizes sRGB channels and weights them per the WCAG relative luminance formula, giving 0 for
 * black and 1 for white.
 */
internal fun relativeLuminance(color: Int): Float {
    fun channel(value: Int): Float {
        val normalized = value / 255f
        return if (normalized <= .04045f) {
            normalized / 12.92f
        } else {
            ((normalized + .055f) / 1.055f).pow(2.4f)
        }
    }
    val red = channel((color shr 16) and 0xff)
    val green = channel((color shr 8) and 0xff)
    val blue = channel(color and 0xff)
    return .2126f * red + .7152f * green + .0722f * blue
}

internal suspend fun <T : Any> sampleBannerColorsFromSmallImage(
    url: String,
    needsDominantColor: Boolean,
    needsTopColor: Boolean,
    loadSmallImage: suspend () -> T?,
    toPixels: T.() -> IntArray?,
) {
    if (!needsDominantColor && !needsTopColor) return
    val image = loadSmallImage()
    val pixels = image?.toPixels()
    // Null pixels are still recorded, as the fallback, so the url later counts as known.
    if (needsDominantColor) recordBannerSampledColors(url, pixels)
    // The top mean is stored as a raw ARGB Int on every call. Nothing is stored when pixels are
    // null or fully transparent.
    if (needsTopColor && pixels != null) {
        bannerTopMeanArgb(
            pixels,
            32,
            32,
        )?.let { BannerTopColors.put(url, it) }
    }
}

/**
 * Truncates each channel after scaling, so factor 0.5 turns 255 into 127.
 */
private fun scaled(red: Int, green: Int, blue: Int, factor: Float): Int =
    (0xFF shl 24) or ((red * factor).toInt().coerceIn(0, 255) shl 16) or
        ((green * factor).toInt().coerceIn(0, 255) shl 8) or
        (blue * factor).toInt().coerceIn(0, 255)

/**
 * Contrast of white text, (1 + 0.05)/(L + 0.05): 21 on black and 1 on white.
 */
internal fun whiteTextContrast(color: Int): Float =
    1.05f / (relativeLuminance(color) + .05f)

/**
 * toChannel rounds to the nearest integer, so 0.5 becomes 128.
 */
private fun argbOf(red: Float, green: Float, blue: Float): Int =
    (0xFF shl 24) or toChannel(red).shl(16) or
        toChannel(green).shl(8) or toChannel(blue)

private fun hueOf(
    red: Float,
    green: Float,
    blue: Float,
    maxChannel: Float,
    minChannel: Float,
): Float {
    val chroma = maxChannel - minChannel
    // Grays have no hue and report 0.
    if (chroma <= 0f) return 0f
    val hue = when (maxChannel) {
        // Taking % 6 keeps a red-max hue within one turn. For r = 1, g = 0, b = 0.5 this gives
        // -30, which becomes 330.
        red -> 60f * (((green - blue) / chroma) % 6f)
        green -> 60f * ((blue - red) / chroma + 2f)
        else -> 60f * ((red - green) / chroma + 4f)
    }
    return if (hue < 0f) hue + 360f else hue
}

/**
 * Interpolates linearly on gamma-encoded channel values, not in linear light.
 */
private fun mixChannel(from: Int, to: Int, fraction: Float, shift: Int): Float {
    val fromChannel = ((from shr shift) and 0xff) / 255f
    val toChannel = ((to shr shift) and 0xff) / 255f
    return fromChannel + (toChannel - fromChannel) * fraction
}

private fun toChannel(value: Float): Int =
    (value.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
