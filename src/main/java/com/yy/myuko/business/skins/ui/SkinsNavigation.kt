package com.yy.myuko.business.skins.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.isSkinsImageNone

/**
 * Like [skinsBackground], for a bar drawn sideways: [color] first, then the skin image that
 * [getUrl] picks, turned by [degrees] around the center and stretched over the turned bounds.
 */
fun Modifier.skinsRotatedBackground(
    color: Color,
    degrees: Float,
    getUrl: (SkinsConfig) -> String?,
): Modifier = composed {
    val skins = LocalSkinsConfig.current
    val imageUrl = skins?.takeIf { isSkinsApplicable(it) }
        ?.let(getUrl)
        ?.takeUnless { it.isBlank() || isSkinsImageNone(it) }
    val base = drawBehind { drawRect(color) }
    if (imageUrl == null) return@composed base
    val painter = rememberAsyncImagePainter(
        model = imageUrl,
        imageLoader = LocalSkinsImageLoader.current,
        contentScale = ContentScale.FillBounds,
    )
    base.drawBehind {
        // The image is laid out in the turned frame: a 90 degree turn swaps width and height.
        val turned = degrees % 180f != 0f
        val w = if (turned) size.height else size.width
        val h = if (turned) size.width else size.height
        rotate(degrees) {
            translate((size.width - w) / 2f, (size.height - h) / 2f) {
                with(painter) { draw(Size(w, h)) }
            }
        }
    }
}

/** Transparent rows under the ink of an icon drawn [outerPx] square, by cache key. */
private val transparentBottomCache = HashMap<String, Int>()

/**
 * How many pixel rows at the bottom of an [outerPx] square stay transparent when [painter] is
 * drawn in it, centered at [leafPx] (or filling the square when null). Cached under [cacheKey];
 * [fallbackBottomPx] while the painter has no size yet or the square is empty.
 */
@Composable
fun rememberTransparentBottomPx(
    cacheKey: String,
    painter: Painter,
    outerPx: Int,
    leafPx: Int? = null,
    fallbackBottomPx: Int,
): Int {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val key = "$cacheKey@$outerPx/${leafPx ?: outerPx}"
    return remember(key, painter) {
        synchronized(transparentBottomCache) { transparentBottomCache[key] }
            ?: measureTransparentBottom(painter, outerPx, leafPx ?: outerPx, density, layoutDirection)
                ?.also { synchronized(transparentBottomCache) { transparentBottomCache[key] = it } }
            ?: fallbackBottomPx
    }
}

private fun measureTransparentBottom(
    painter: Painter,
    outerPx: Int,
    leafPx: Int,
    density: androidx.compose.ui.unit.Density,
    layoutDirection: androidx.compose.ui.unit.LayoutDirection,
): Int? {
    if (outerPx <= 0 || leafPx <= 0 || painter.intrinsicSize.isUnspecifiedOrEmpty()) return null
    val bitmap = ImageBitmap(outerPx, outerPx)
    val inset = (outerPx - leafPx) / 2f
    CanvasDrawScope().draw(density, layoutDirection, Canvas(bitmap), Size(outerPx.toFloat(), outerPx.toFloat())) {
        translate(inset, inset) { with(painter) { draw(Size(leafPx.toFloat(), leafPx.toFloat())) } }
    }
    val pixels = bitmap.toPixelMap()
    for (y in outerPx - 1 downTo 0) {
        for (x in 0 until outerPx) {
            if (pixels[x, y].alpha > 0f) return outerPx - 1 - y
        }
    }
    // Nothing drawn at all: no ink to align.
    return null
}

private fun Size.isUnspecifiedOrEmpty(): Boolean =
    this == Size.Unspecified || (!width.isNaN() && width <= 0f) || (!height.isNaN() && height <= 0f)

/**
 * A bottom-bar tab icon: the skin's icon for [tabKey] (its selected form when [selected]) when a
 * skin applies and has one, sized [refractionSize] and aligned by [inkBottomModifier]; otherwise,
 * and until the skin image has loaded, [content].
 */
@Composable
fun SkinsAwareNavigationIcon(
    tabKey: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    refractionSize: Dp,
    inkBottomModifier: @Composable (url: String, painter: Painter) -> Modifier = { _, _ -> Modifier },
    content: @Composable () -> Unit,
) {
    val skins = LocalSkinsConfig.current
    val item = skins?.takeIf { isSkinsApplicable(it) }
        ?.bottomBar?.navigationItems?.firstOrNull { it.itemId == tabKey }
    val url = item?.let { if (selected) it.selectedIconUrl?.takeIf(String::isNotBlank) ?: it.iconUrl else it.iconUrl }
        ?.takeUnless { it.isBlank() || isSkinsImageNone(it) }
    if (url == null) {
        Box(modifier, contentAlignment = Alignment.Center) { content() }
        return
    }
    val painter = rememberAsyncImagePainter(model = url, imageLoader = LocalSkinsImageLoader.current)
    val state by painter.state.collectAsState()
    Box(modifier, contentAlignment = Alignment.Center) {
        if (state is AsyncImagePainter.State.Success) {
            Image(
                painter = painter,
                contentDescription = null,
                modifier = inkBottomModifier(url, painter).size(refractionSize),
            )
        } else {
            content()
        }
    }
}
