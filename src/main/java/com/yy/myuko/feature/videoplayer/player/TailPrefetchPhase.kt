package com.yy.myuko.feature.videoplayer.player

/** Whether the tail of a file is fetched for a preloaded page or the playing one. */
enum class TailPrefetchPhase {
    Preload,
    Foreground,
}
