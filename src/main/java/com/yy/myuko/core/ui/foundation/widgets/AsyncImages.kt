package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import coil3.ImageLoader
import coil3.compose.AsyncImagePainter

/**
 * An image loaded by the app's [LocalImageLoader]. [shimmerPolicy] and [logKey] name the loading
 * shimmer and the log label of the image's slot; they do not change the load.
 */
@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    placeholder: Painter? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Fit,
    shimmerPolicy: ImageShimmerPolicy? = null,
    logKey: String? = null,
) {
    coil3.compose.AsyncImage(
        model = model,
        contentDescription = contentDescription,
        imageLoader = LocalImageLoader.current,
        modifier = modifier,
        placeholder = placeholder,
        onSuccess = onSuccess,
        onError = onError,
        contentScale = contentScale,
    )
}

/** [AsyncImage] of an image URL. */
@Composable
fun AsyncImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    placeholder: Painter? = null,
    contentScale: ContentScale = ContentScale.Fit,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null,
) = AsyncImage(
    model = url,
    contentDescription = contentDescription,
    modifier = modifier,
    placeholder = placeholder,
    onSuccess = onSuccess,
    onError = onError,
    contentScale = contentScale,
)

@Composable
fun rememberAsyncImagePainter(
    model: Any?,
    loader: ImageLoader = LocalImageLoader.current,
    contentScale: ContentScale = ContentScale.Fit,
): AsyncImagePainter = coil3.compose.rememberAsyncImagePainter(model, loader, contentScale = contentScale)

/**
 * A cover image: the URL is normalised first (protocol-relative URLs get `https:`, unusable ones
 * are dropped), and a missing cover shows [LocalFallbackCoverImageUrl].
 */
@Composable
fun CoverAsyncImage(
    imageUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val model = sanitizeCoverModel(imageUrl).model?.takeUnless { it == "" } ?: LocalFallbackCoverImageUrl.current
    AsyncImage(model = model, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
}

/* Keys that name an image's place on screen, so its shown image can be kept across returns. */

fun coverImageSlotKey(id: Any): String = "cover:$id"

fun bannerImageSlotKey(id: Any): String = "banner:$id"

fun avatarImageSlotKey(id: Any): String = "avatar:$id"
