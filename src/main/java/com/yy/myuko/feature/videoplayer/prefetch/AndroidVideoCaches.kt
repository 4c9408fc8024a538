package com.yy.myuko.feature.videoplayer.prefetch

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.SimpleCache

/** The two media caches of the app: prefetched openings and played media, in separate directories. */
@UnstableApi
class AndroidVideoCaches(
    val prefetchCache: SimpleCache,
    val playbackCache: SimpleCache,
)
