package com.yy.myuko.business.skins.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

import coil3.compose.AsyncImagePainter
import coil3.compose.LocalPlatformContext
import coil3.compose.rememberAsyncImagePainter
import coil3.request.ImageRequest
import coil3.size.Size

import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.isSkinsImageNone

/**
 * The skin's loading image for [type] at [size] once it has loaded; until then, and when no skin
 * applies or it has no image for [type], [placeholder].
 */
@Composable
fun SkinsAwareLoadingImage(
    type: SkinsLoadingType,
    size: Dp,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit,
) {
    val skins = LocalSkinsConfig.current
    val url = skins?.takeIf { isSkinsApplicable(it) }?.loading?.let {
        when (type) {
            SkinsLoadingType.Page -> it.page
            SkinsLoadingType.Search -> it.search
            SkinsLoadingType.Refresh -> it.refresh
        }
    }?.takeUnless { it.isBlank() || isSkinsImageNone(it) }
    if (url == null) {
        Box(modifier, contentAlignment = Alignment.Center) { placeholder() }
        return
    }
    val context = LocalPlatformContext.current
    // The size is fixed on the request, so the image loads before the painter is ever drawn.
    val request = remember(url, context) { ImageRequest.Builder(context).data(url).size(Size.ORIGINAL).build() }
    val painter = rememberAsyncImagePainter(model = request, imageLoader = LocalSkinsImageLoader.current)
    val state by painter.state.collectAsState()
    if (state is AsyncImagePainter.State.Success) {
        Image(painter = painter, contentDescription = null, modifier = modifier.size(size))
    } else {
        Box(modifier, contentAlignment = Alignment.Center) { placeholder() }
    }
}

/**
 * Page background: [color], with the skin image drawn over it ([contentScale], [alignment], clipped to the box) when a
 * skin applies. The image is [url] when [isDynamic], else what [getUrl] picks from the skin; a
 * null, blank or "none" image leaves the plain color.
 */
fun Modifier.skinsBackground(
    color: Color,
    contentScale: ContentScale,
    alignment: Alignment = Alignment.Center,
    isDynamic: Boolean = false,
    url: String? = null,
    getUrl: SkinsConfig.(SkinsConfig) -> String? = { null },
): Modifier = composed {
    val skins = LocalSkinsConfig.current
    val imageUrl = skins?.takeIf { isSkinsApplicable(it) }
        ?.let { if (isDynamic) url else it.getUrl(it) }
        ?.takeUnless { it.isBlank() || isSkinsImageNone(it) }
    val base = background(color)
    if (imageUrl == null) return@composed base
    val painter = rememberAsyncImagePainter(
        model = imageUrl,
        imageLoader = LocalSkinsImageLoader.current,
        contentScale = contentScale,
    )
    base.clipToBounds().paint(painter, sizeToIntrinsics = false, alignment = alignment, contentScale = contentScale)
}
