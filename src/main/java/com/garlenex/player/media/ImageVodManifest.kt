package com.garlenex.player.media

/** An image VOD of one quality: its total duration in seconds, its DRM and its chunks in play order. */
data class ImageVodManifest(
    val dur: Double,
    val drm: ImageVodDrm,
    val chunks: List<ImageVodChunk>,
)
