package com.yy.myuko.feature.videoplayer.data

/** How much of the media is cached, as fractions 0..1 of its length, for the progress bar. */
data class MediaCacheProgressInfo(
    val cachedRanges: List<ClosedFloatingPointRange<Float>>,
) {
    companion object {
        val empty = MediaCacheProgressInfo(emptyList())
    }
}
