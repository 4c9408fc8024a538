/*
 * Loads the video caches. When caches are present, it binds a fresh playback cache binding,
 * records it and swaps it in. It then attaches cache keep-alive and continues on the main
 * dispatcher in playUriDataOnMain with the URI's headers and the caches.
 */
package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.yy.myuko.feature.videoplayer.prefetch.AndroidVideoCacheProvider
import com.yy.myuko.feature.videoplayer.prefetch.PlaybackCacheBinding
import com.yy.myuko.feature.videoplayer.prefetch.loadVideoCaches

import org.openani.mediamp.source.MediaData
import org.openani.mediamp.source.UriMediaData

internal suspend fun MyukoGarlenexMediampPlayer.playUriData(
    data: MediaData,
    cacheBinding: AtomicReference<PlaybackCacheBinding?>,
) {
    data as UriMediaData
    val headers = data.headers
    val caches =
        loadVideoCaches(
            loader = { AndroidVideoCacheProvider.get(context) },
        )
    if (caches != null) {
        val playbackBinding = AndroidVideoCacheProvider.bindPlayback()
        playbackCacheBindings.add(playbackBinding)
        // getAndSet installs the new binding atomically and releases the previous one; with no
        // caches the stored binding stays untouched.
        releasePlaybackCacheBinding(cacheBinding.getAndSet(playbackBinding))
    }
    // 缓存保活绑定
    MaoCacheKeep.attach(context)
    withContext(Dispatchers.Main.immediate) {
        playUriDataOnMain(headers, data, caches)
    }
}
