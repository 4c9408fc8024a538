/*
 * Finds a background color for skinned screens by loading the skin image at 16x16, drawing it into
 * an offscreen bitmap and averaging the bottom rows, weighted by alpha. The composable first uses
 * the cached color or the caller's fallback, then samples in a coroutine and updates. Results go
 * to an in-memory map and, once setStore has run, to SkinsSettings.
 */
package com.yy.myuko.business.skins.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.compose.LocalPlatformContext
import coil3.compose.asPainter
import coil3.request.ImageRequest
import coil3.request.SuccessResult

import com.yy.myuko.business.skins.data.local.SkinsSettings
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.isSkinsImageNone
import com.yy.myuko.core.platform.logger

/**
 * Lazy, so the logger is created only when the first sampling failure is logged.
 */
private val skinsBackgroundColorLog by lazy {
    logger("SkinsBackgroundColor")
}

/**
 * Returns the cached or fallback color for skins-capable screens, then asynchronously replaces it
 * with a sampled color once the skins-applicable gate passes.
 */
@Composable
fun rememberSkinsBackgroundColor(
    fallback: Color,
    getUrl: (SkinsConfig) -> String?,
): Color {
    val skinsConfig = LocalSkinsConfig.current
    // The url is null when the gate fails, there is no config, getUrl gives null or the image
    // counts as none.
    val url = if (isSkinsApplicable(skinsConfig)) {
        skinsConfig?.let(getUrl)?.takeUnless(::isSkinsImageNone)
    } else {
        null
    }

    // Returning here means LocalSkinsImageLoader, which throws when unprovided, is read only when
    // there is an image to sample.
    if (url == null) {
        return fallback
    }

    val imageLoader = LocalSkinsImageLoader.current
    val localContext = LocalPlatformContext.current

    // Starts from the cache, including persisted colors, and restarts whenever the url or loader
    // changes.
    val sampledColor by produceState(
        initialValue = SkinsBackgroundColorCache.get(url),
        key1 = url,
        key2 = imageLoader,
    ) {
        // A cache hit skips the network load entirely.
        if (value != null) return@produceState
        // On failure the value stays null and the fallback shows, with no retry until a key
        // changes.
        value = sampleAndCacheSkinsBackgroundColor(url, imageLoader, localContext) ?: return@produceState
    }
    return sampledColor ?: fallback
}

suspend fun sampleAndCacheSkinsBackgroundColor(
    url: String,
    imageLoader: ImageLoader,
    context: PlatformContext,
): Color? {
    // The 16x16 size matches the canvas that sampleSkinsBackgroundColor draws into.
    val request = ImageRequest.Builder(context)
        .data(url)
        .size(16, 16)
        .softwarePixelReadable()
        .build()
    // Errors and any non-success result give null and leave the cache unchanged.
    val painter = (imageLoader.execute(request) as? SuccessResult)?.image?.asPainter(context)
        ?: return null
    val color = sampleSkinsBackgroundColor(painter) ?: return null
    SkinsBackgroundColorCache.set(url, color)
    return color
}

fun sampleSkinsBackgroundColor(painter: Painter): Color? {
    return runCatching {
        val width = 16
        val height = 16
        val imageBitmap = ImageBitmap(width, height)
        val drawScope = CanvasDrawScope()
        // Density 1 makes the draw size equal the bitmap's pixel size, so the painter fills all
        // 16x16 pixels.
        drawScope.draw(
            Density(1f),
            LayoutDirection.Ltr,
            Canvas(imageBitmap),
            Size(width.toFloat(), height.toFloat()),
        ) {
            with(painter) {
                draw(size)
            }
        }
        skinsBackgroundColorFromPixels(imageBitmap.toPixelMap())
    }.onFailure { error ->
        skinsBackgroundColorLog.w {
            "skins_bg_color_sample_failed err=${error::class.simpleName}: ${error.message}"
        }
    }.getOrNull()
}

/**
 * Alpha-weighted average color of the bottom [sampleRows] rows of [pixelMap].
 */
fun skinsBackgroundColorFromPixels(pixelMap: PixelMap, sampleRows: Int = 4): Color? {
    if (pixelMap.width <= 0 || pixelMap.height <= 0) return null

    // A request of 4 rows on a 2-pixel-high map gives 2 rows from y=0, and 0 rows becomes 1.
    val rows = sampleRows.coerceIn(1, pixelMap.height)
    val startY = pixelMap.height - rows

    var red = 0f
    var green = 0f
    var blue = 0f
    var alpha = 0f

    for (y in startY until pixelMap.height) {
        for (x in 0 until pixelMap.width) {
            val pixel = pixelMap[x, y]
            // Channels are weighted by alpha, so fully transparent pixels add nothing.
            red += pixel.red * pixel.alpha
            green += pixel.green * pixel.alpha
            blue += pixel.blue * pixel.alpha
            alpha += pixel.alpha
        }
    }

    // All-transparent rows give null rather than dividing by zero.
    if (alpha <= 0f) return null
    // Opaque red plus half-alpha blue sums red 1, blue 0.5, alpha 1.5, giving red 0.67, blue 0.33.
    return Color(
        red = red / alpha,
        green = green / alpha,
        blue = blue / alpha,
        alpha = 1f,
    )
}

/** Representative colors of skin backgrounds by image URL, in memory and in [SkinsSettings]. */
object SkinsBackgroundColorCache {
    /**
     * Concurrent because produceState coroutines and composition may touch it at once.
     */
    private val colors = java.util.concurrent.ConcurrentHashMap<String, Color>()

    /**
     * Volatile so a store set on one thread is seen by readers on others.
     */
    @Volatile
    private var store: SkinsSettings? = null

    fun setStore(settings: SkinsSettings) {
        store = settings
    }

    /** The color in memory only. */
    fun snapshot(url: String): Color? = colors[url]

    /** The color in memory, else the stored one. */
    fun get(url: String): Color? = colors[url]
        ?: store?.getString(KEY_PREFIX + url)?.toULongOrNull()?.let { Color(it) }?.also { colors[url] = it }

    fun set(url: String, color: Color) {
        colors[url] = color
        // Saved as the decimal string of the packed ULong value, which get parses back with
        // toULongOrNull.
        store?.putString(KEY_PREFIX + url, color.value.toString())
    }

    private const val KEY_PREFIX = "bg_color_"
}

/**
 * Asks for a bitmap whose pixels can be read back for sampling. On the JVM Coil decodes to Skia
 * bitmaps in memory, which are always readable, so the request stays as it is.
 */
internal fun ImageRequest.Builder.softwarePixelReadable(): ImageRequest.Builder = this
