package com.yy.myuko.feature.videoplayer.prefetch

/** Marks the playback cache as in use until [release] is called (once). */
fun interface PlaybackCacheBinding {
    fun release()
}
