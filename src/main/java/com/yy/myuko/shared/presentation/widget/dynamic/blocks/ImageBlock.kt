/*
 * Defines and registers an image block for the dynamic layout. It takes either a fixed dp size or
 * the full width at a given aspect ratio, and clips to rounded corners. https urls are loaded
 * through Coil, with the decode size worked out from the block's size or the available width and
 * capped on its long side. Other non-empty urls that carry no binding marker get a grey
 * placeholder box instead. The helpers clamp raw property values, so bad data cannot give zero,
 * negative or huge sizes.
 */
package com.yy.myuko.shared.presentation.widget.dynamic.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlin.math.min
import kotlin.math.roundToInt

/** The image block's type key. */
val ComponentTypes.Image: ComponentType by componentType()

/**
 * 「图片」组件。
 */
private val ImageBlockComponent: DynamicComponent<ImageBlockProperties> = buildDynamicComponent<ImageBlockProperties>(
    type = ComponentTypes.Image,
    category = ComponentCategory.Leaf,
    descriptor = ComponentDescriptor(
        name = "图片",
        description = "网络图片 / 动图",
        icon = "image",
        group = ComponentGroup.Basic,
    ),
) {
    val props = properties
    val url = props.url.trim()
    // Radius is clamped to 0..64 dp, so a negative value gives square corners.
    val shape = RoundedCornerShape(props.cornerRadius.coerceIn(0, 64).dp)
    // A fixed size wins over the aspect ratio; otherwise the image takes the full width.
    val sizeModifier = if (props.hasFixedSize) {
        Modifier.size(safeSideDpOf(props.width).dp, safeSideDpOf(props.height).dp)
    } else {
        Modifier.fillMaxWidth().aspectRatio(safeAspectOf(props.aspectRatio))
    }
    // The size is applied before the clip, so the rounded shape follows the final bounds.
    val modifier = props.modifier().then(sizeModifier).clip(shape)
    when {
        isRenderableImageUrl(url) -> {
            val density = LocalDensity.current.density
            val screenWidthPx = LocalWindowInfo.current.containerSize.width
            val context = LocalPlatformContext.current
            BoxWithConstraints(modifier) {
                // An unbounded width, as inside a horizontal scroll, becomes null, and the
                // available width then falls back to a third of the screen.
                val cardWidthPx = if (constraints.hasBoundedWidth) constraints.maxWidth else null
                val decodeSize = imageDecodeSizePx(props, density, imageAvailableWidthPx(cardWidthPx, screenWidthPx))
                // The request is rebuilt only when the context, url or decode size changes, so
                // recompositions reuse it.
                val request = remember(context, url, decodeSize) {
                    ImageRequest.Builder(context).data(url).size(decodeSize.width, decodeSize.height).build()
                }
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = contentScaleOf(props.contentScale),
                )
            }
        }
        // Keeps the block's space while the url cannot be shown yet.
        shouldReserveImagePlaceholder(url) -> Box(modifier.background(IMAGE_PLACEHOLDER_COLOR))
        // An empty url, or one still holding a binding, draws nothing.
        else -> Unit
    }
}

/** 把 contentMode 字符串映射到 Compose 的 [ContentScale]。 */
internal fun contentScaleOf(name: String): ContentScale =
    when (name.trim().lowercase()) {
        "fit" -> ContentScale.Fit
        "fill" -> ContentScale.FillBounds
        // inside：原图尺寸≤容器时居中、>容器时等比缩到容器内（不放大、不裁剪）。
        "inside" -> ContentScale.Inside
        else -> ContentScale.Crop
    }

/**
 * 取图片组件可用宽度（px）。
 *
 * - [maxCardWidthPx] 非 null：取它与屏宽的较小值。
 * - 否则用屏宽的 1/3。
 */
internal fun imageAvailableWidthPx(maxCardWidthPx: Int?, screenWidthPx: Int): Int {
    // A screen width of zero or less falls back to 1080 px. For example, card 1200 with screen
    // 1080 gives 1080, and no card with screen 1080 gives 360.
    val screen = if (screenWidthPx > 0) screenWidthPx else 1080
    val raw =
        if (maxCardWidthPx != null) {
            minOf(maxCardWidthPx, screen)
        } else {
            (screen * (1f / 3f)).toInt()
        }
    // The floor of 1 keeps a zero or negative card width from giving a zero decode width.
    return raw.coerceAtLeast(1)
}

internal fun imageDecodeSizePx(
    props: ImageBlockProperties,
    density: Float,
    availableWidthPx: Int,
): IntSize {
    val hasFixedSize = props.hasFixedSize
    val baseWidthPx =
        when {
            // A fixed side converts dp to px, so 100 dp at density 3 gives 300 px.
            hasFixedSize -> safeSideDpOf(props.width) * density
            else -> availableWidthPx.coerceAtLeast(1).toFloat()
        }
    val baseHeightPx =
        when {
            hasFixedSize -> safeSideDpOf(props.height) * density
            else -> baseWidthPx / safeAspectOf(props.aspectRatio)
        }
    // 解码尺寸长边不超过 1440px
    val maxSide = maxOf(baseWidthPx, baseHeightPx, 1f)
    // Both sides scale by one factor so the long side stays within 1440. For example, 3000x1500
    // gives a ratio of 0.48 and a size of 1440x720. Smaller sizes keep ratio 1, so images are
    // never upscaled. The floor of 1 on maxSide avoids dividing by zero.
    val ratio = min(1f, 1440f / maxSide)
    return IntSize(
        width = (baseWidthPx * ratio).roundToInt().coerceAtLeast(1),
        height = (baseHeightPx * ratio).roundToInt().coerceAtLeast(1),
    )
}

internal fun isRenderableImageUrl(url: String): Boolean {
    val trimmed = url.trim()
    // The url needs a case-insensitive https prefix and more than the eight prefix characters. It
    // must also have no "{{" binding marker. An http url fails.
    return !trimmed.contains("{{") && trimmed.startsWith("https://", ignoreCase = true) && trimmed.length > 8
}

internal fun shouldReserveImagePlaceholder(url: String): Boolean {
    val trimmed = url.trim()
    return !isRenderableImageUrl(trimmed) && trimmed.isNotEmpty() && !trimmed.contains("{{")
}

/**
 * A width or height of zero or less becomes 1 dp, and anything over 1200 becomes 1200.
 */
internal fun safeSideDpOf(raw: Int): Int = raw.coerceIn(1, 1200)

/**
 * NaN, zero or negative becomes 1. Other values are clamped to 0.1..10, so 20 becomes 10.
 */
internal fun safeAspectOf(raw: Float): Float =
    if (raw.isNaN() || raw <= 0f) {
        1f
    } else {
        raw.coerceIn(0.1f, 10f)
    }

// 图片占位用的半透明灰色。
internal val IMAGE_PLACEHOLDER_COLOR: Color = Color(0x1F808080)

/**
 * Adds the image component to the registry through its unary plus operator.
 */
internal fun ComponentRegistry.registerAppBlocks() {
    +ImageBlockComponent
}
