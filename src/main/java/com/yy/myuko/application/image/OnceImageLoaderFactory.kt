package com.yy.myuko.application.image

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader

/** The singleton factory: builds the loader with [create] the first time it is asked, then hands out that one. */
class OnceImageLoaderFactory(private val create: (PlatformContext) -> ImageLoader) : SingletonImageLoader.Factory {
    @Volatile
    private var loader: ImageLoader? = null

    override fun newImageLoader(context: PlatformContext): ImageLoader =
        loader ?: synchronized(this) { loader ?: create(context).also { loader = it } }
}
